/*
 * Abstract base for one ad network's adapter: it drives that network's SDK start-up through an
 * integer state and tells waiting MediationListener objects the outcome. Control starts in
 * initialize on a worker thread, passes validateBeforeInit, then startInitialization, which calls
 * the subclass's initMain. The subclass reports back through onInitialized, which posts
 * onInitResult, or it is stopped by the delayed timeout. A shared lockedNetworks list in
 * adaptersManager can park an adapter in state 71 until unlockInitializeNetwork restarts it.
 * Defaults for ad-unit factories, bidding and privacy hooks follow, with helpers that read
 * ServiceLocator and SettingsHolder on each access.
 */
package com.velvovik.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log

import androidx.annotation.CallSuper
import androidx.annotation.EmptySuper
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread

import com.velvovik.internal.LogUtils
import com.velvovik.internal.ReflectionUtils
import com.velvovik.internal.mediation.RemoteFieldReader
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler

import ads.AdManager
import ads.AdSize
import ads.AdsSettings
import config.SettingsHolder

import kotlin.reflect.KClass

import org.json.JSONException

/**
 * Subclasses supply initMain and the version checks; net tags every log line and is the name
 * checked against lockedNetworks and looked up in adaptersManager.adapters.
 */
@Suppress("PropertyName")
abstract class MediationAdapter(val net: String) {

    var appID = ""

    // 0 initialized, 1 not started, 2 initializing, 40 timed out, 52 failed,
    // 71 waiting for a locked network
    internal var state = 1
    /**
     * Null while initialized or in progress; holds the reason for states 52, 40 and 71.
     */
    internal var errorMessage: String? = null
    internal val adTypeECPM = FloatArray(3)
    /**
     * Created on first waiting listener; dropped only after success or a thrown failure, so
     * listeners kept after a reported failure or timeout hear again if a late success arrives.
     */
    private var initListeners: MutableList<MediationListener>? = null

    /**
     * Does not clear the list; each caller decides whether the listeners stay.
     */
    private fun notifyListeners() {
        initListeners?.forEach {
            it.onMediationInitialized(this)
        }
    }

    /**
     * A null message means success, but only if isInitialized() agrees; a null message with an
     * overriding isInitialized() that returns false becomes a failure with the logic-error text. A
     * non-null message while isInitialized() is true leaves state alone and just notifies.
     */
    private fun onInitResult(message: String?) {
        if (message == null) {
            if (ServiceLocator.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Successes")
            }
            state = 0
            errorMessage = null
        }
        if (!isInitialized()) {
            val msg = message ?: "Adapter logic error. Override isInitialized is wrong!"
            Log.println(Log.ERROR, "CAS.AI", "Initialization [$net] $msg")
            state = 52
            errorMessage = msg
            // Restoring to 1 after the 30000 delay lets a later initialize() retry, since state 52
            // otherwise answers listeners without retrying.
            CASHandler.runOnWorkerThread(30000) { restoreState() }
        }
        notifyListeners()
        // Only success drops the listeners, so they hear about each later result.
        if (message == null) {
            initListeners = null
        }
    }

    // Allows a new initialization attempt after a failure
    private fun restoreState() {
        // No-op if the state moved on from 52 during the delay.
        if (state == 52) {
            state = 1
            errorMessage = null
            if (ServiceLocator.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Restored")
            }
        }
    }

    private fun startInitialization() {
        // Entered only with state 2 from initialize, 71 from unlockInitializeNetwork, or either
        // again from the Activity retry task.
        if (state != 2 && state != 71) return

        ServiceLocator.adaptersManager.lockedNetworks?.let { lockedNetworks ->
            if (lockedNetworks.contains(net)) {
                if (ServiceLocator.debugMode) {
                    Log.println(
                        Log.DEBUG,
                        "CAS.AI",
                        "Initialization [$net] Delayed init cause by locked another network"
                    )
                }
                state = 71
                errorMessage = "Delayed init cause by locked another network"
                // Listeners stay registered, so they are told again once the delayed start
                // finishes.
                notifyListeners()
                // Execute from unlockInitializeNetwork
                return
            }
        }
        // Clears the locked-network message left from a start that was parked earlier.
        errorMessage = null

        if (ServiceLocator.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Begin")
        }
        try {
            // initMain may finish synchronously, changing the state, or report later through
            // onInitialized.
            initMain()
            // The timeout is armed only while state is 2 and re-checked when it fires, because a
            // result may have arrived in between.
            if (!isInitialized() && state == 2)
                CASHandler.runOnWorkerThread(15000) {
                    try {
                        if (!isInitialized() && state == 2)
                            onInitializeTimeout()
                    } catch (e: Throwable) {
                        Log.e("CAS.AI", "Initialization [$net] timeout error: ${e.javaClass.name}", e)
                    }
                }
        } catch (ex: ActivityNotFoundException) {
            if (ServiceLocator.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Delayed to wait Activity")
            }
            // State is still 2 or 71, so the guard lets the retried call through; if no Activity
            // wait can be registered it retries after the 2000 delay.
            val task = Runnable { startInitialization() }
            if (!ServiceLocator.waitForActivity(task)) {
                CASHandler.runOnWorkerThread(2000, task)
            }
        } catch (e: Throwable) {
            // Missing SDK classes give the short "SDK Not Found" message without a stack trace;
            // this path schedules no restoreState.
            state = 52
            errorMessage = if (e is NoClassDefFoundError || e is ClassNotFoundException) {
                "SDK Not Found"
            } else {
                Log.e("CAS.AI", "Initialization [$net] failed: ${e.javaClass.name}", e)
                e.message
            }
            notifyListeners()
            initListeners = null
        }
    }

    /**
     * Routes by state; listeners are compared with contains, so adding the same listener twice
     * while state is 2 still notifies it once.
     */
    @WorkerThread
    internal fun initialize(listener: MediationListener? = null) {
        when {
            isInitialized() -> {
                state = 0
                errorMessage = null
                listener?.onMediationInitialized(this)
            }
            state == 2 -> {
                if (listener != null) {
                    val listeners = initListeners
                    if (listeners != null) {
                        if (!listeners.contains(listener))
                            listeners.add(listener)
                    } else {
                        initListeners = mutableListOf(listener)
                    }
                }
            }
            // Failed or timed-out adapters answer at once without a new attempt; 52 becomes
            // retryable only after restoreState.
            state == 52 || state == 40 -> {
                listener?.onMediationInitialized(this)
            }
            // States 1 and 71 reach this branch. A failed verification sets state 52 and the
            // listener is answered at once with its error.
            validateBeforeInit() -> {
                if (listener != null) {
                    val listeners = initListeners
                    if (listeners != null) {
                        if (!listeners.contains(listener))
                            listeners.add(listener)
                    } else {
                        initListeners = mutableListOf(listener)
                    }
                }
                // Set before the call because startInitialization returns early unless state is 2
                // or 71.
                state = 2
                startInitialization()
            }
            else -> listener?.onMediationInitialized(this)
        }
    }

    /**
     * Called by subclasses to report the result; the post with the given delay (default 10) makes
     * onInitResult run on the worker thread.
     */
    fun onInitialized(message: String? = null, delay: Int = 10) {
        CASHandler.runOnWorkerThread(delay) { onInitResult(message) }
    }

    /**
     * Overrides must call super so that state 40 is set and listeners are told; they stay
     * registered for a late success.
     */
    @CallSuper
    open fun onInitializeTimeout() {
        state = 40
        errorMessage = "canceled by time out"
        Log.println(Log.ERROR, "CAS.AI", "Initialization [$net] canceled by time out")
        notifyListeners()
    }

    /**
     * The shared list allows duplicates, so locking the same name twice needs two unlocks before
     * it no longer blocks.
     */
    @WorkerThread
    fun lockInitializeNetwork(network: String) {
        with(ServiceLocator.adaptersManager) {
            lockedNetworks.let {
                if (it == null) {
                    lockedNetworks = mutableListOf(network)
                } else {
                    it.add(network)
                }
            }
        }
    }

    /**
     * remove drops one occurrence only; just the adapter stored under this name is restarted, and
     * only if it was parked in state 71.
     */
    @WorkerThread
    fun unlockInitializeNetwork(network: String) {
        val adaptersManager = ServiceLocator.adaptersManager
        adaptersManager.lockedNetworks?.remove(network)

        val adapter = adaptersManager.adapters[network]
        if (adapter != null && adapter.state == 71)
            adapter.startInitialization()
    }

    // Marks the adapter as initialized when initialization has not started yet
    protected fun skipInitialize() {
        if (state == 1) {
            state = 0
        }
    }

    /**
     * initialize and onInitResult both consult this, so an override decides what counts as done.
     */
    open fun isInitialized() = state == 0

    /**
     * A thrown error's toString becomes the message; null or empty passes. Example: getVerifyError
     * returns "bad key" → state 52, errorMessage "bad key", returns false.
     */
    internal fun validateBeforeInit(): Boolean {
        return try {
            getVerifyError()
        } catch (e: Throwable) {
            e.toString()
        }.let { error ->
            if (error != null && error.isNotEmpty()) {
                Log.println(Log.ERROR, "CAS.AI", "Initialization [$net] Verification failed: $error")
                state = 52
                errorMessage = error
                false
            } else {
                true
            }
        }
    }

    @WorkerThread
    open fun isEarlyInit() = false

    @EmptySuper
    @WorkerThread
    open fun getAdapterVersion(): String {
        return ""
    }

    @WorkerThread
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    abstract fun getVersionAndVerify(): String

    @EmptySuper
    @WorkerThread
    open fun getVerifyError(): String? {
        return null
    }

    @EmptySuper
    @WorkerThread
    open fun getIntegrationError(context: Context): String? {
        return null
    }

    @WorkerThread
    abstract fun getRequiredVersion(): String?

    @WorkerThread
    abstract fun initMain()

    @WorkerThread
    open fun connectToOwnMediation(unit: BiddingUnit) {
    }

    /**
     * The default ignores its arguments and only re-sends the current privacy settings.
     */
    @WorkerThread
    open fun migrateToMediation(network: String, impID: Int, info: MediationInfo) {
        onUserPrivacyChanged(privacySettings)
    }

    /**
     * The three format factories throw unless a subclass overrides them.
     */
    @WorkerThread
    @Throws(JSONException::class)
    open fun initInterstitial(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    @WorkerThread
    @Throws(JSONException::class)
    open fun initRewarded(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    @WorkerThread
    @Throws(JSONException::class)
    open fun initBanner(info: MediationInfo, size: AdSize): BannerAgent {
        throw NotImplementedError()
    }

    /**
     * Returns null unless overridden.
     */
    open fun initAppOpenAd(settings: String, manager: AdManager): AppOpenAgent? {
        return null
    }

    /**
     * The default returns this base class itself.
     */
    @EmptySuper
    @WorkerThread
    open fun getNetworkClass(): KClass<out Any> {
        return MediationAdapter::class
    }

    /**
     * Initialize the new instance of the Bidding unit.
     */
    @WorkerThread
    @EmptySuper
    @Throws(JSONException::class)
    open fun initBidding(
        impressionID: Int,
        info: MediationInfo,
        outCacheSize: AdSize?
    ): BiddingUnit? {
        return null
    }

    @WorkerThread
    @EmptySuper
    @Throws(JSONException::class)
    open fun prepareSettings(info: MediationInfo) {
    }

    open fun isWaterfallAllowedWithBidding(): Boolean {
        return false
    }

    open fun supportBidding() = 1031

    // Public and util methods for simple implementation

    @EmptySuper
    open fun onUserPrivacyChanged(privacy: PrivacySettings) {
    }

    @EmptySuper
    open fun onDebugModeChanged(isEnabled: Boolean) {
    }

    @EmptySuper
    open fun onMuteAdSoundsChanged(mute: Boolean) {
    }

    /**
     * True when bit 0 of ServiceLocator.flags is clear: flags 2 gives true, flags 3 gives false.
     */
    fun isAvoidAndroid8ANRAllowed(): Boolean {
        return ServiceLocator.flags and 1 != 1
    }

    /**
     * These properties read the shared services on every access; nothing is cached.
     */
    val privacySettings: PrivacySettings
        get() = ServiceLocator.privacy

    val userID
        get() = ServiceLocator.userID

    val contextService: ContextService
        get() = ServiceLocator.contextService

    val settings: AdsSettings
        get() = SettingsHolder.settings

    val isDemoAdMode
        get() = ServiceLocator.isDemoAdMode()

    @EmptySuper
    @MainThread
    open fun initMainFromSecondProcess(context: Context) {
    }

    /**
     * A missing class yields an empty string, but a missing field throws NoSuchFieldException; a
     * non-public field throws IllegalAccessException because access is not widened.
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun getConstValue(className: String, constName: String): String {
        val clazz = ReflectionUtils.findClass(className) ?: return ""
        return clazz.getDeclaredField(constName)?.get(null)?.toString() ?: ""
    }

    /**
     * A stored value that is not a String makes the cast throw; the error is logged and null
     * returned.
     */
    fun getMetaData(key: String): String? {
        return try {
            ServiceLocator.metadata[key] as String?
        } catch (e: Throwable) {
            LogUtils.logError(e, "Get CAS Metadata: ", "CAS.AI", e)
            null
        }
    }

    /**
     * Builds a new reader on each call and reads the "rtb" field, passing the arguments through.
     */
    fun getRemoteField(flags: Int, format: AdSize?, banner: Boolean, inter: Boolean) =
        RemoteFieldReader(
            null,
            null,
            15
        ).readField("rtb", flags, format, banner, inter)


    /**
     * Debug messages print only in debug mode, while warning always prints.
     */
    fun log(message: String) {
        if (ServiceLocator.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "In [$net] $message")
        }
    }

    fun warning(message: String) {
        Log.println(Log.WARN, "CAS.AI", "In [$net] $message")
    }
}

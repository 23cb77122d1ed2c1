/*
 * Drives MediationAdapter's initialization under Robolectric through a TestAdapter whose start,
 * verification result and privacy callback each test sets. Each test starts from reset
 * ServiceLocator fields and calls initialize. It then advances the SDK's worker looper by chosen
 * milliseconds with runWorker. It checks the adapter's state and error message, and the state and
 * error a Recorder listener saw on each call. The cases cover success, a failure and what follows
 * 30 seconds later, the 15 second timeout, verification and thrown errors, locked networks, a
 * missing Activity and skipping. They also cover the helpers for constants, meta-data, remote
 * fields, logging, flags and privacy.
 */
package com.velvovik.mediation

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Looper
import android.util.Log

import com.velvovik.internal.services.AdaptersManager
import com.velvovik.internal.services.ServiceLocator

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MediationAdapterTest {

    /**
     * The Robolectric application, which resetServiceLocator wraps and whose package info the
     * meta-data test edits.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val listener = Recorder()

    /** Records the state and the error that each call of the listener sees. */
    private class Recorder : MediationListener {
        // Each entry is copied when the call happens, so later state changes leave what a listener
        // saw untouched.
        val calls = mutableListOf<Pair<Int, String?>>()

        override fun onMediationInitialized(adapter: MediationAdapter) {
            calls += adapter.state to adapter.errorMessage
        }
    }

    /**
     * The default net "Test" is the name that log lines show as "In [Test] ...".
     */
    private class TestAdapter(net: String = "Test") : MediationAdapter(net) {
        /**
         * Runs with the adapter as receiver. It reports success at once by default, and tests
         * replace it to fail, throw or stay silent.
         */
        var onInit: TestAdapter.() -> Unit = { onInitialized() }
        /**
         * Counts initMain runs, to show when initialize does not start the network again.
         */
        var initCalls = 0
        /**
         * Returned by getVerifyError, where a non-null value fails the adapter before initMain
         * runs.
         */
        var verification: String? = null
        var privacyGiven: PrivacySettings? = null

        override fun getVersionAndVerify() = "1.0"
        override fun getRequiredVersion(): String? = null
        override fun getVerifyError() = verification
        override fun onUserPrivacyChanged(privacy: PrivacySettings) {
            privacyGiven = privacy
        }

        override fun initMain() {
            initCalls++
            onInit()
        }

        /**
         * Exposes skipInitialize to the tests.
         */
        fun skip() = skipInitialize()
    }

    @Before
    fun resetServiceLocator() {
        // ServiceLocator is one object shared by every test, so each field these tests change is
        // put back. contextService is lateinit and must be set before metadata or waitForActivity
        // read it.
        ServiceLocator.debugMode = false
        ServiceLocator.flags = 0
        ServiceLocator.privacy = PrivacySettings()
        ServiceLocator.adaptersManager = AdaptersManager()
        ServiceLocator.contextService = ContextService(app)
    }

    /** Runs the worker thread's tasks that fall due within the next milliseconds. */
    private fun runWorker(millis: Long) {
        // first() throws unless CASHandler has already created its lazy worker thread, so call
        // this only after something has been posted to the worker.
        val worker: Looper = ShadowLooper.getAllLoopers().first { it.thread.name == "CAS.AI worker" }
        shadowOf(worker).idleFor(Duration.ofMillis(millis))
    }

    @Test
    fun initializationSucceedsAndLaterCallsAnswerAtOnce() {
        val adapter = TestAdapter()
        adapter.initialize(listener)
        // State 2 is expected right after initialize, before the worker has run the start.
        assertEquals(2, adapter.state)
        runWorker(10)
        assertEquals(0, adapter.state)
        assertEquals(listOf(0 to null), listener.calls)

        val late = Recorder()
        // A listener added after success is answered inside initialize, and initMain has still run
        // only once.
        adapter.initialize(late)
        assertEquals(listOf(0 to null), late.calls)
        assertEquals(1, adapter.initCalls)
    }

    @Test
    fun failureIsRestoredAfter30SecondsAndKeepsItsListeners() {
        val adapter = TestAdapter()
        adapter.onInit = { onInitialized("some error") }
        adapter.initialize(listener)
        runWorker(10)
        assertEquals(52, adapter.state)
        assertEquals("some error", adapter.errorMessage)
        assertEquals(listOf(52 to "some error"), listener.calls)

        val meanwhile = Recorder()
        adapter.initialize(meanwhile)
        assertEquals(listOf(52 to "some error"), meanwhile.calls)

        // After a further 30000 ms the failure gives way to state 1, and the next initialize
        // starts the network again.
        runWorker(30000)
        assertEquals(1, adapter.state)
        adapter.onInit = { onInitialized() }
        adapter.initialize()
        runWorker(10)
        assertEquals(0, adapter.state)
        // The listener given before the failure is told again about the later success.
        assertEquals(listOf(52 to "some error", 0 to null), listener.calls)
    }

    @Test
    fun initializationTimesOutAfter15SecondsAndALateSuccessCounts() {
        val adapter = TestAdapter()
        adapter.onInit = {}
        adapter.initialize(listener)
        // One millisecond short of 15 seconds the adapter is still in state 2, and the next
        // millisecond times it out.
        runWorker(14999)
        assertEquals(2, adapter.state)
        runWorker(1)
        assertEquals(40, adapter.state)
        assertEquals(listOf(40 to "canceled by time out"), listener.calls)

        // Calling initialize after the timeout does not rerun initMain, but a late onInitialized
        // still brings the state to 0 and clears the error.
        adapter.initialize()
        assertEquals(1, adapter.initCalls)
        adapter.onInitialized()
        runWorker(10)
        assertEquals(0, adapter.state)
        assertNull(adapter.errorMessage)
    }

    @Test
    fun verificationAndInitMainErrorsFailTheAdapter() {
        val unverified = TestAdapter()
        unverified.verification = "Missing dependency"
        // A verify error fails the adapter and tells the listener, without initMain ever running.
        unverified.initialize(listener)
        assertEquals(52, unverified.state)
        assertEquals("Missing dependency", unverified.errorMessage)
        assertEquals(0, unverified.initCalls)
        assertEquals(listOf(52 to "Missing dependency"), listener.calls)

        val noSdk = TestAdapter()
        // A missing class thrown from initMain is reported as "SDK Not Found" instead of its own
        // message.
        noSdk.onInit = { throw NoClassDefFoundError("com/network/Sdk") }
        noSdk.initialize(listener)
        assertEquals(listOf(52 to "Missing dependency", 52 to "SDK Not Found"), listener.calls)

        val broken = TestAdapter()
        // Any other thrown error keeps its own message, still there 30000 ms later.
        broken.onInit = { throw IllegalStateException("No app key") }
        broken.initialize()
        runWorker(30000)
        assertEquals(52, broken.state)
        assertEquals("No app key", broken.errorMessage)
    }

    @Test
    fun lockedNetworkWaitsUntilUnlocked() {
        val adapter = TestAdapter()
        val mediation = TestAdapter("Mediation")
        // Registered under its network name, the same name that lockInitializeNetwork and
        // unlockInitializeNetwork take.
        ServiceLocator.adaptersManager.adapters[adapter.net] = adapter
        mediation.lockInitializeNetwork(adapter.net)
        // Two locks on one network need two unlocks before it starts.
        mediation.lockInitializeNetwork(adapter.net)

        adapter.initialize(listener)
        val waiting = 71 to "Delayed init cause by locked another network"
        assertEquals(listOf(waiting), listener.calls)
        // With one lock still held, this unlock only repeats the waiting answer to the listener.
        mediation.unlockInitializeNetwork(adapter.net)
        assertEquals(listOf(waiting, waiting), listener.calls)
        assertEquals(0, adapter.initCalls)

        mediation.unlockInitializeNetwork(adapter.net)
        runWorker(10)
        assertEquals(1, adapter.initCalls)
        assertEquals(0, adapter.state)
        assertEquals(0 to null, listener.calls.last())
    }

    @Test
    fun missingActivityIsWaitedForOrRetriedAfter2Seconds() {
        val adapter = TestAdapter()
        // Only the first start throws, so initCalls shows whether a retry has happened.
        adapter.onInit = { if (initCalls == 1) throw ActivityNotFoundException() else onInitialized() }
        adapter.initialize()
        // Even a minute later there is no retry while an Application exists, since waitForActivity
        // holds the task until an Activity resumes.
        runWorker(60000)
        assertEquals(1, adapter.initCalls)
        assertEquals(2, adapter.state)
        // Resuming an Activity unregisters the callbacks and posts the retry to the worker with no
        // delay.
        Robolectric.buildActivity(Activity::class.java).setup()
        runWorker(10)
        assertEquals(0, adapter.state)

        // A wrapper that returns itself as its application context is no Application, so
        // waitForActivity returns false and the adapter retries on a timer.
        ServiceLocator.contextService = ContextService(object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
        })
        val refused = TestAdapter()
        refused.onInit = adapter.onInit
        refused.initialize()
        // At 1999 ms only the first attempt has run; by 2010 ms the retry has succeeded.
        runWorker(1999)
        assertEquals(1, refused.initCalls)
        runWorker(11)
        assertEquals(0, refused.state)
    }

    @Test
    fun skipInitializeOnlyMarksANotStartedAdapter() {
        val adapter = TestAdapter()
        // Skipping a not-started adapter makes initialize answer state 0 with no error and never
        // call initMain.
        adapter.skip()
        adapter.initialize(listener)
        assertEquals(listOf(0 to null), listener.calls)
        assertEquals(0, adapter.initCalls)

        val failed = TestAdapter()
        failed.verification = "Missing dependency"
        failed.initialize()
        // Skipping after a failure leaves the adapter uninitialized.
        failed.skip()
        assertFalse(failed.isInitialized())
    }

    @Test
    fun getConstValueReadsAConstantByClassName() {
        val adapter = TestAdapter()
        // A constant of a class found by name comes back as its string form.
        assertEquals("2147483647", adapter.getConstValue("java.lang.Integer", "MAX_VALUE"))
        // A class missing from the classpath gives an empty string, while a missing field on a
        // present class throws.
        assertEquals("", adapter.getConstValue("com.network.MissingSdk", "VERSION"))
        assertThrows(NoSuchFieldException::class.java) {
            adapter.getConstValue("java.lang.Integer", "VERSION")
        }
    }

    @Test
    fun getMetaDataReadsStringsOfTheApplicationMetaData() {
        val adapter = TestAdapter()
        // With no meta-data, a missing key gives null and logs nothing.
        assertNull(adapter.getMetaData("network.key"))
        assertTrue(ShadowLog.getLogsForTag("CAS.AI").isEmpty())

        val metaData = Bundle()
        metaData.putString("network.key", "app-key")
        metaData.putInt("network.number", 5)
        // ServiceLocator.metadata asks the package manager on each read, so meta-data set after
        // the adapter was made is still seen.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData = metaData
        assertEquals("app-key", adapter.getMetaData("network.key"))
        // A key holding a non-string gives null and exactly one ERROR line on CAS.AI that carries
        // the ClassCastException.
        assertNull(adapter.getMetaData("network.number"))
        val error = ShadowLog.getLogsForTag("CAS.AI").single()
        assertEquals(Log.ERROR, error.type)
        assertTrue(error.throwable is ClassCastException)
    }

    @Test
    fun getRemoteFieldTellsFormatsApart() {
        val adapter = TestAdapter()
        // The same value 1 allows a banner but not an interstitial.
        assertTrue(adapter.getRemoteField(1, null, banner = true, inter = false))
        assertFalse(adapter.getRemoteField(1, null, banner = false, inter = true))
    }

    @Test
    fun helpersFollowDebugModeFlagsAndPrivacy() {
        val adapter = TestAdapter()
        // log prints only in debug mode, at DEBUG, while warning always prints, at WARN. Both
        // prefix the network name.
        adapter.log("hidden")
        adapter.warning("shown")
        ServiceLocator.debugMode = true
        adapter.log("debug")
        assertEquals(
            listOf(Log.WARN to "In [Test] shown", Log.DEBUG to "In [Test] debug"),
            ShadowLog.getLogsForTag("CAS.AI").map { it.type to it.msg }
        )

        assertTrue(adapter.isAvoidAndroid8ANRAllowed())
        // Flags 0 and 2 allow the ANR avoidance, but 3 does not.
        ServiceLocator.flags = 3
        assertFalse(adapter.isAvoidAndroid8ANRAllowed())
        ServiceLocator.flags = 2
        assertTrue(adapter.isAvoidAndroid8ANRAllowed())

        ServiceLocator.privacy = PrivacySettings()
        // Moving to a mediation passes the current ServiceLocator.privacy instance itself to
        // onUserPrivacyChanged.
        adapter.migrateToMediation("Mediation", 1, MediationInfo())
        assertSame(ServiceLocator.privacy, adapter.privacyGiven)
    }
}

package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle

import com.velvovik.mediation.ContextService
import com.velvovik.mediation.PrivacySettings
import com.velvovik.sdk.base.CASHandler

/**
 * The SDK's shared state. The code that sets the SDK up sets contextService first, then the rest.
 */
object ServiceLocator {
    var debugMode = false
    var flags = 0
    var userID = ""
    var demoAdMode = false
    var privacy = PrivacySettings()
    var adaptersManager = AdaptersManager()
    /**
     * Reading any member that uses this before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contextService: ContextService

    fun isDemoAdMode() = demoAdMode

    /**
     * The application's manifest meta-data, empty when it has none.
     */
    val metadata: Bundle
        get() = contextService.context.let {
            // metaData is null when the manifest declares no meta-data, hence the Bundle.EMPTY
            // fallback.
            it.packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA).metaData
        } ?: Bundle.EMPTY

    /**
     * Runs the task once on the worker thread when an Activity of the application next resumes.
     * Returns false, without waiting, when there is no Application to watch.
     */
    fun waitForActivity(task: Runnable): Boolean {
        // A Context wrapper whose applicationContext is not an Application ends here; callers then
        // take their own fallback path.
        val application = contextService.application ?: return false
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Unregistering first makes the task run once, however many Activities resume
                // later.
                application.unregisterActivityLifecycleCallbacks(this)
                // Lifecycle callbacks arrive on the main thread; the task is moved off it onto the
                // worker.
                CASHandler.runOnWorkerThread(0, task)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        return true
    }
}

/*
 * Sets up the SDK's shared state under Robolectric and initializes one adapter. The context
 * service goes into ServiceLocator first, and then the adapter is registered under its network
 * name. initialize answers a listener once the worker thread has run the start. The loop drives
 * the worker's looper until that answer comes.
 */
package com.velvovik.example

import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationListener

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The SDK's part in setting up and initializing one adapter, run under Robolectric:
 * `mvn -q test -Dtest=ExampleRun`. An example, not a test.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    /** An adapter for a pretend network whose SDK starts at once. */
    class PretendNetworkAdapter : MediationAdapter("PretendNetwork") {
        override fun getVersionAndVerify() = "1.0.0"
        override fun getRequiredVersion() = "1.0.0"

        /**
         * Reports success at once, with no error, so the listener should see initialized=true and
         * a null error.
         */
        override fun initMain() {
            log("Starting the pretend SDK for app $appID")
            onInitialized()
        }
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Set first, since ServiceLocator's lateinit contextService is read by metadata and
        // waitForActivity.
        ServiceLocator.contextService = ContextService(RuntimeEnvironment.getApplication())
        ServiceLocator.debugMode = true

        val adapter = PretendNetworkAdapter()
        adapter.appID = "demo-app"
        ServiceLocator.adaptersManager.adapters[adapter.net] = adapter

        var answered = false
        adapter.initialize(object : MediationListener {
            override fun onMediationInitialized(adapter: MediationAdapter) {
                println("${adapter.net}: initialized=${adapter.isInitialized()}, error=${adapter.errorMessage}")
                answered = true
            }
        })
        // CASHandler names its worker thread this way and creates it lazily on first use, so the
        // lookup comes after initialize.
        val worker = ShadowLooper.getAllLoopers().first { it.thread.name == "CAS.AI worker" }
        while (!answered) {
            // Each pass runs the worker tasks due within the next 10 ms of Robolectric's clock, so
            // delayed tasks come due without real waiting.
            shadowOf(worker).idleFor(Duration.ofMillis(10))
        }
    }
}

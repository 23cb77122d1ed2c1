package com.velvovik.sdk.base

import android.os.Handler
import android.os.HandlerThread

/**
 * The SDK's one background worker thread.
 */
object CASHandler {

    /**
     * Lazy, so the thread starts on first use; callers find its looper by this name.
     */
    private val worker: Handler by lazy {
        val thread = HandlerThread("CAS.AI worker")
        thread.start()
        Handler(thread.looper)
    }

    /**
     * Runs the task once on the worker thread after the delay in milliseconds, never inside this
     * call.
     */
    fun runOnWorkerThread(delay: Int, task: Runnable) {
        // Posted even with delay 0, so the task never runs inside this call.
        worker.postDelayed(task, delay.toLong())
    }
}

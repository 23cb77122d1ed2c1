package com.velvovik.internal

import android.util.Log

object LogUtils {

    /**
     * Logs the message and the error on the tag at ERROR, with the throwable's stack trace.
     */
    fun logError(error: Throwable, message: String, tag: String, throwable: Throwable?) {
        // The error's text is appended straight after the message, with no separator.
        Log.e(tag, message + error, throwable)
    }
}

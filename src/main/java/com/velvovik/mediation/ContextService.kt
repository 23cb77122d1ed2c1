package com.velvovik.mediation

import android.app.Application
import android.content.Context

/**
 * Made from the application's Context by the code that sets the SDK up.
 */
class ContextService(val context: Context) {

    /**
     * Null when the application context is not an Application, as with a wrapping Context.
     */
    val application: Application?
        get() = context.applicationContext as? Application
}

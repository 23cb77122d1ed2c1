package com.velvovik.mediation

/**
 * Told by initialize when the adapter's initialization succeeds, fails, times out or waits.
 */
interface MediationListener {
    /**
     * May be called more than once for one adapter, such as each time it is told to wait.
     */
    fun onMediationInitialized(adapter: MediationAdapter)
}

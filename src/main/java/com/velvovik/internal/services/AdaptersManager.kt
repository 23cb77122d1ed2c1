package com.velvovik.internal.services

import com.velvovik.mediation.MediationAdapter

/**
 * The mediation adapters that the SDK registers by network name, and the networks whose
 * initialization waits until they are unlocked.
 */
class AdaptersManager {
    /**
     * A list, not a set, so a network locked twice needs two unlocks.
     */
    var lockedNetworks: MutableList<String>? = null
    val adapters = HashMap<String, MediationAdapter>()
}

package com.velvovik.internal.mediation

import ads.AdSize

import org.json.JSONObject

/**
 * Reads a field, a bit set of ad formats (1 banner, 2 interstitial, 4 rewarded), from the remote
 * settings, else the local ones, else the default, and tells whether it and the flags both allow
 * the format asked for.
 */
class RemoteFieldReader(
    private val remote: JSONObject?,
    private val local: JSONObject?,
    private val defaultValue: Int
) {

    /**
     * A given size means a banner; otherwise banner, inter, or else rewarded.
     */
    fun readField(name: String, flags: Int, format: AdSize?, banner: Boolean, inter: Boolean): Boolean {
        // Remote wins only when it has the key; optInt gives 0 for a value that is not a number.
        val value = listOfNotNull(remote, local).firstOrNull { it.has(name) }?.optInt(name)
            ?: defaultValue
        val formatBit = when {
            // A given size counts as a banner even when inter is true.
            banner || format != null -> 1
            inter -> 2
            else -> 4
        }
        // Example: value 3, flags 2, interstitial bit 2 gives 3 and 2 and 2 = 2, so allowed.
        return (value and flags and formatBit) != 0
    }
}

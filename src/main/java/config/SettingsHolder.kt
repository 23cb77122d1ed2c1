/*
 * Holds one shared AdsSettings instance for the process, which code can replace.
 */
package config

import ads.AdsSettings

object SettingsHolder {
    var settings = AdsSettings()
}

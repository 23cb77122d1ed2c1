/*
 * Empty open ad types that other code can extend or pass around.
 */
package ads

open class AdManager

open class AdSize

open class AdsSettings

package com.velvovik.mediation

// The types that adapters create, receive or return. The SDK gives them their content.

open class MediationInfo

/**
 * Open with no members, so the SDK and adapters can subclass them.
 */
open class MediationAgent

open class BannerAgent

open class AppOpenAgent

open class PrivacySettings

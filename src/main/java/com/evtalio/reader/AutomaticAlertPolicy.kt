/*
 * Derives effective release-alert settings from sign-in state, hosting, notification permission
 * and stored choices, and merges edited settings back into choices. A choice counts as on unless
 * it is explicitly false.
 */
package com.evtalio.reader

internal object AutomaticAlertPolicy {
    fun wantsNotificationAccess(
        signedIn: Boolean,
        choices: ReleaseAlertChoices
    ): Boolean = signedIn && choices.autoRefresh != false && choices.enabled != false

    fun effective(
        signedIn: Boolean,
        hosted: Boolean,
        notificationsAllowed: Boolean,
        choices: ReleaseAlertChoices,
        intervalMinutes: Int = 360,
        wifiOnly: Boolean = false
    ): ReleaseAlertSettings {
        // Intervals not listed in ReleaseAlertPolicy.intervals fall back to 360 minutes.
        val interval = intervalMinutes.takeIf { it in ReleaseAlertPolicy.intervals } ?: 360
        val autoRefresh = signedIn && choices.autoRefresh != false
        val enabled = wantsNotificationAccess(signedIn, choices) && notificationsAllowed
        // Push needs alerts enabled, which already requires notification permission, plus hosting.
        val push = enabled && hosted && choices.pushEnabled != false
        return ReleaseAlertSettings(
            enabled = enabled,
            intervalMinutes = interval,
            wifiOnly = wifiOnly,
            autoRefresh = autoRefresh,
            pushEnabled = push
        )
    }

    /**
     * Copies only the fields flagged in changes from value; the rest keep their current choice.
     */
    fun changed(
        current: ReleaseAlertChoices,
        value: ReleaseAlertSettings,
        changes: ReleaseAlertChoiceChanges
    ): ReleaseAlertChoices = ReleaseAlertChoices(
        enabled = if (changes.enabled) value.enabled else current.enabled,
        pushEnabled = if (changes.pushEnabled) value.pushEnabled else current.pushEnabled,
        autoRefresh = if (changes.autoRefresh) value.autoRefresh else current.autoRefresh
    )
}

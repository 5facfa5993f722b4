/*
 * Keeps two flags in a private SharedPreferences file: whether the checklist was seen and whether
 * notification permission was already requested.
 */
package com.evtalio.reader

import android.content.Context

internal class AppSetupPreferences(context: Context) {
    companion object {
        const val NAME = "evtalio-app-setup"
        private const val KEY_SEEN = "checklist_seen_v2"
        private const val KEY_NOTIFICATIONS_REQUESTED = "notification_requested"
    }
    private val values = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    val seen get() = values.getBoolean(KEY_SEEN, false)
    val notificationRequestAttempted get() = values.getBoolean(KEY_NOTIFICATIONS_REQUESTED, false)
    /**
     * commit writes synchronously, and check throws IllegalStateException when commit reports
     * failure.
     */
    fun acknowledge() = check(values.edit().putBoolean(KEY_SEEN, true).commit())
    fun recordNotificationRequest() =
        check(values.edit().putBoolean(KEY_NOTIFICATIONS_REQUESTED, true).commit())
}

/*
 * Makes pure decisions for the setup checklist: whether to show it unprompted, and which route to
 * take toward notification permission.
 */
package com.evtalio.reader

import android.os.Build

internal object AppSetupPolicy {
    fun shouldShowAutomatically(
        signedIn: Boolean,
        seen: Boolean,
        status: AppSetupStatus,
        safeToShow: Boolean,
        wantsNotifications: Boolean = true
    ) = signedIn && wantsNotifications && !seen && !status.notificationsAllowed && safeToShow

    fun notificationAction(
        sdk: Int,
        runtimeGranted: Boolean,
        requestAttempted: Boolean,
        canPost: Boolean
    ) = when {
        canPost -> NotificationSetupAction.NONE
        // On Android 13 and later the runtime permission is requested at most once. After that
        // attempt, or on older versions, only the settings route remains.
        sdk >= Build.VERSION_CODES.TIRAMISU && !runtimeGranted && !requestAttempted ->
            NotificationSetupAction.REQUEST_PERMISSION

        else -> NotificationSetupAction.OPEN_SETTINGS
    }
}

/*
 * Builds the release-alert screen snapshot for an account owner or, when owner is null, for the
 * device. Preferences are read through a supplier that exposes the session owner only while that
 * session stays current. Push registration is then requested, and its stored status is added to
 * the snapshot.
 */
package com.evtalio.reader

import android.content.Context

internal suspend fun MangaAppController.captureReleaseAlertSnapshot(
    owner: String?,
    endpoint: String,
): ReleaseAlertUiSnapshot? {
    val session = owner?.let { AccountSessionSnapshot.capture(context, it) }
    // Null means no snapshot: the owner's session is missing, belongs to another endpoint, or is
    // no longer current.
    if (owner != null && (session == null || session.endpoint != endpoint || !session.isCurrent())) {
        return null
    }
    val preferences = ReleaseAlertPreferences(
        context.getSharedPreferences("evtalio-release-alerts", Context.MODE_PRIVATE),
        {
            session
                ?.takeIf(AccountSessionSnapshot::isCurrent)
                ?.let { snapshot ->
                    ReleaseAlertPreferenceOwner(
                        id = snapshot.user.id,
                        endpoint = snapshot.endpoint,
                        isCurrent = snapshot::isCurrent,
                    )
                }
        },
        { ReleaseAlertNotifier(context).canPost() },
    )
    val settings = preferences.read()
    val desired = preferences.desiredSettings()
    val wantsNotifications = preferences.wantsNotificationAccess()
    val status = preferences.statusText(owner ?: "device")
    // Rechecked after the reads, so a session that ended meanwhile neither schedules push
    // registration nor yields a snapshot.
    if (session?.isCurrent() == false) return null
    PushRegistrationScheduler.request(context)
    val registration = PushRegistrationStore(context).status
    return ReleaseAlertUiSnapshot(settings, desired, status, registration, wantsNotifications, session)
}

internal suspend fun MangaAppController.refreshReleaseAlertSettingsNow() {
    refreshReleaseAlertStatus()
}

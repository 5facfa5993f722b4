/*
 * Bundles current and desired alert settings, status and push text, and an optional account
 * session.
 */
package com.evtalio.reader

internal data class ReleaseAlertUiSnapshot(
    val settings: ReleaseAlertSettings,
    val desired: ReleaseAlertSettings,
    val status: String,
    val push: String,
    val wantsNotifications: Boolean,
    val session: AccountSessionSnapshot?,
)

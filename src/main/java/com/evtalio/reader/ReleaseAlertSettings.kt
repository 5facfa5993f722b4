/*
 * Holds one snapshot of chapter alert settings; autoRefresh defaults to enabled.
 */
package com.evtalio.reader

data class ReleaseAlertSettings(
    val enabled: Boolean = false,
    val intervalMinutes: Int = 360,
    val wifiOnly: Boolean = false,
    val autoRefresh: Boolean = enabled,
    val pushEnabled: Boolean = false,
)

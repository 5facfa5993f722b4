/*
 * Holds download preferences, defaulting to five next-unread chapters and zero elsewhere.
 */
package com.evtalio.reader

data class DownloadSettings(
    val wifiOnly: Boolean = false,
    val storageLimitMiB: Int = 0,
    val nextUnreadCount: Int = 5,
    val cleanupReadAfterDays: Int = 0,
)

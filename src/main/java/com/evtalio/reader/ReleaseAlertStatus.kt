/*
 * Default values describe a release check that has never run: zero counts, a zero timestamp and a
 * "Not checked yet." message.
 */
package com.evtalio.reader

data class ReleaseAlertStatus(
    val lastCheckAt: Long = 0,
    val checkedTitles: Int = 0,
    val postedNotifications: Int = 0,
    val failedTitles: Int = 0,
    val skippedTitles: Int = 0,
    val pendingNotifications: Int = 0,
    val moreRemaining: Boolean = false,
    val message: String = "Not checked yet.",
)

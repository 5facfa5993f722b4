/*
 * Holds three setup toggles and derives how many are on and whether all three are on.
 */
package com.evtalio.reader

internal data class AppSetupStatus(
    val notificationsAllowed: Boolean,
    val autoRefresh: Boolean,
    val chapterAlerts: Boolean
) {
    val readyCount get() = listOf(notificationsAllowed, autoRefresh, chapterAlerts).count { it }
    val isComplete get() = notificationsAllowed && autoRefresh && chapterAlerts
}

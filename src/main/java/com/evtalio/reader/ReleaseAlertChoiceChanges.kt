/*
 * Holds three booleans, each false by default; ALL sets every one to true.
 */
package com.evtalio.reader

data class ReleaseAlertChoiceChanges(
    val enabled: Boolean = false,
    val pushEnabled: Boolean = false,
    val autoRefresh: Boolean = false,
) {
    companion object {
        val ALL = ReleaseAlertChoiceChanges(true, true, true)
    }
}

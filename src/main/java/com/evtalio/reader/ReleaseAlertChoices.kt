/*
 * Three nullable flags, null by default, so any subset can be given.
 */
package com.evtalio.reader

data class ReleaseAlertChoices(
    val enabled: Boolean? = null,
    val pushEnabled: Boolean? = null,
    val autoRefresh: Boolean? = null,
)

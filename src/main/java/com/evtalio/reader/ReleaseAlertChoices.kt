package com.evtalio.reader

/**
 * Each field defaults to null, so a null means that choice was not given.
 */
internal data class ReleaseAlertChoices(
    val enabled: Boolean? = null,
    val pushEnabled: Boolean? = null,
    val autoRefresh: Boolean? = null,
)

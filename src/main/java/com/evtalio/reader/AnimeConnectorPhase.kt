/*
 * Status, message and optional check time for one connector phase.
 */
package com.evtalio.reader

internal data class AnimeConnectorPhase(
    val status: String,
    val message: String,
    val checkedAt: Long?
)

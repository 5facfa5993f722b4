/*
 * A playback position paired with its duration, both in milliseconds.
 */
package com.evtalio.reader

internal data class AnimeProgressSample(
    val positionMs: Long,
    val durationMs: Long
)

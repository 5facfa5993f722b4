/*
 * Playback may start only while both supplied checks pass and interrupt() has not been called; the
 * flag never resets.
 */
package com.evtalio.reader

import java.util.concurrent.atomic.AtomicBoolean

internal class AnimePlaybackEligibility(
    private val current: () -> Boolean,
    private val resumed: () -> Boolean
) {
    private val interrupted = AtomicBoolean(false)
    fun canStart(): Boolean = !interrupted.get() && current() && resumed()
    fun interrupt() = interrupted.set(true)
}

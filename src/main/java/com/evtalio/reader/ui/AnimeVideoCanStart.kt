/*
 * Wraps a playback eligibility as a no-argument predicate that asks it on each call whether
 * playback can start.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AnimePlaybackEligibility

private class AnimeVideoCanStart(
    private val eligibility: AnimePlaybackEligibility,
) : () -> Boolean {
    override fun invoke(): Boolean =
        eligibility.canStart()
}

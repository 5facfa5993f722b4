/*
 * Outcome of a playback media error: next attempt, attempts used up, or stale report.
 */
package com.evtalio.reader

enum class AnimeHeavenAttemptResult { ADVANCED, EXHAUSTED, IGNORED }

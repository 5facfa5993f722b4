/*
 * Forwards playback progress to AnimeAccountProgressReporter, using provider "animeheaven" and the
 * stream's title, episode and progress token.
 */
package com.evtalio.reader

internal class AnimeProgressReporter(session: AccountSessionSnapshot, stream: AnimeHeavenStream) {
    private val writer = AnimeAccountProgressReporter(
        session, "animeheaven", stream.titleId, stream.episodeId,
        stream.progressToken, stream.progressExpiresAt
    )

    fun record(positionMs: Long, durationMs: Long, completed: Boolean) =
        writer.record(positionMs, durationMs, completed)

}

/*
 * Forwards playback progress for one resolved stream to the account's anime progress writer.
 */
package com.evtalio.reader

internal class AdditionalAnimeProgressReporter(
    session: AccountSessionSnapshot,
    stream: AdditionalAnimeStream
) {
    /**
     * Takes the stream's progress token and expiry once, when the reporter is built.
     */
    private val writer = AnimeAccountProgressReporter(
        session, stream.providerId, stream.titleId, stream.episodeId,
        stream.progressToken, stream.progressExpiresAt
    )

    fun record(positionMs: Long, durationMs: Long, completed: Boolean) {
        writer.record(positionMs, durationMs, completed)
    }
}

/*
 * An entry plus accepted and stale flags; a stale one retires AnimeProgressReportGate.
 */
package com.evtalio.reader

internal data class AnimeProgressAcknowledgement(
    val item: AnimeLibraryEntry,
    val accepted: Boolean,
    val stale: Boolean
)

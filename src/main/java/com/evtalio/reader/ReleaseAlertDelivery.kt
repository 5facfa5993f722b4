/*
 * Checks an event against the ledger's pending entry for its owner and manga, records an attempt,
 * calls the poster, then records the post; @Synchronized makes whole calls run one at a time.
 */
package com.evtalio.reader

internal object ReleaseAlertDelivery {
    @Synchronized
    fun post(
        ledger: ReleaseAlertLedger,
        event: ReleaseAlertEvent,
        current: () -> Boolean,
        poster: (ReleaseAlertEvent, Boolean) -> Boolean,
    ): Boolean {
        val pending = ledger.pending(event.owner, event.mangaId) ?: return false
        // A different chapter or observation time, or current() being false, ends the call without
        // touching the ledger.
        if (pending.chapterId != event.chapterId ||
            pending.observedAt != event.observedAt ||
            !current()
        ) {
            return false
        }
        // Already delivered: record it as posted without calling the poster again.
        if (ledger.delivered(event)) {
            ledger.posted(event)
            return false
        }
        ledger.attempt(event)
        // current() is checked again after posting, so a change during the post leaves posted
        // unrecorded.
        if (!poster(event, event.attempted) || !current()) return false
        ledger.posted(event)
        return true
    }
}

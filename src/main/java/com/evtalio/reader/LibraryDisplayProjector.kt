/*
 * Turns library entries into display cards and the lists shown on each screen. Cards are cached by
 * manga id between calls. A card is rebuilt through the release, reading-history and read policies
 * only when its entry has changed. Calls are synchronized, so each projection sees and replaces
 * the cache as a whole.
 */
package com.evtalio.reader

internal class LibraryDisplayProjector {
    /**
     * Replaced only at the end of a projection, so ids missing from the latest entries are
     * dropped.
     */
    private var cards: Map<String, LibraryCardDisplay> = emptyMap()

    @Synchronized
    fun project(entries: List<LibraryEntry>, checkCancelled: () -> Unit = {}): LibraryDisplaySnapshot {
        val next = buildMap {
            entries.forEach { entry ->
            checkCancelled()
                val current = cards[entry.manga.id]
                put(
                    entry.manga.id,
                    if (current != null && current.entry == entry) current else {
                        val fresh = LibraryReleasePolicy.newChapter(entry)
                        val available = fresh ?: LibraryReleasePolicy.latestAfterResume(entry)
                        val resumeLabel = ReadingHistoryPolicy.chapterLabel(entry)
                        LibraryCardDisplay(
                            entry = entry,
                            newChapter = fresh,
                            availableChapter = available,
                            chapterLabel = LibraryReleasePolicy.chapterLabel(
                                entry,
                                fresh,
                                available
                            ),
                            resumeLabel = resumeLabel,
                            unreadCount = ChapterReadPolicy.unreadCount(entry),
                            lastReadAt = ReadingHistoryPolicy.lastReadTime(entry)
                        )
                    }
                )
            }
        }
        checkCancelled()
        // Tells the home ordering which titles currently have a new chapter.
        val candidates = next.mapValues { (_, card) -> card.newChapter != null }
        val home = LibraryReleasePolicy.home(entries, candidates).mapNotNull { next[it.manga.id] }
        val recentlyRead = LibraryReleasePolicy.library(entries, "Recently read")
            .mapNotNull { next[it.manga.id] }
        val snapshot = LibraryDisplaySnapshot(
            home = home,
            recent = recentlyRead.filter { it.lastReadAt > 0L },
            alphabetical = LibraryReleasePolicy.library(entries, "Title A–Z").mapNotNull { next[it.manga.id] },
            recentlyRead = recentlyRead
        )
        // If the callback throws at any check, the cache keeps its previous cards.
        checkCancelled()
        cards = next
        return snapshot
    }
}

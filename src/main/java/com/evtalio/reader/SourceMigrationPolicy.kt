/*
 * Moves a library entry from one source title to another. suggest proposes a destination for the
 * saved resume chapter. migrate rebuilds the entry around a chosen chapter: it maps old chapter
 * ids and urls to target chapters that match unambiguously by number, then uses that map to
 * rewrite chapter states and page bookmarks, dropping any it cannot place.
 */
package com.evtalio.reader

object SourceMigrationPolicy {
    private fun LibraryEntry.resumed(): MangaChapter? = manga.chapters.firstOrNull {
        it.id == resumeChapterId || it.url == resumeChapterUrl
    }

    /**
     * Returns null unless exactly one unlocked target chapter has the resume chapter's number; two
     * unlocked chapters numbered 5 give null.
     */
    fun suggest(old: LibraryEntry, target: MangaTitle): MangaChapter? =
        old.resumed()?.number?.let { n -> target.chapters.filter { !it.locked && it.number == n }.singleOrNull() }

    fun migrate(
        old: LibraryEntry,
        target: MangaTitle,
        selectedChapter: MangaChapter,
        now: Long = System.currentTimeMillis(),
        keepPageOffset: Boolean = true
    ): LibraryEntry {
        require(target.id != old.manga.id) { "Choose a different source title." }
        // The selected chapter must belong to the target and be unlocked, or migration fails.
        val resumed = target.chapters.firstOrNull { it.id == selectedChapter.id }?.takeIf { !it.locked }
            ?: throw IllegalArgumentException("Choose an accessible chapter from the new title.")
        val chapterMap = linkedMapOf<String, MangaChapter>()
        // A number shared by several old chapters is ambiguous, so those chapters are never
        // remapped.
        val oldCounts = old.manga.chapters.mapNotNull { it.number }.groupingBy { it }.eachCount()
        val targetByNumber = target.chapters.filter { !it.locked && it.number != null }
            .groupBy { it.number }
        // Chapters with a null, non-finite or negative number are skipped.
        old.manga.chapters.forEach { source -> val number = source.number?.takeIf { it.isFinite() && it >= 0 } ?: return@forEach; if ((oldCounts[number] ?: 0) > 1) return@forEach
            targetByNumber[number]?.singleOrNull()?.let { destination -> chapterMap[source.id] = destination; chapterMap[source.url] = destination }
        }
        // The resume keys always point at the selected chapter, overriding any number match.
        if (old.resumeChapterId.isNotBlank()) chapterMap[old.resumeChapterId] = resumed
        if (old.resumeChapterUrl.isNotBlank()) chapterMap[old.resumeChapterUrl] = resumed

        // A reader chapter ID is only valid inside its source. Migrate a saved state only
        // when its chapter number has one unambiguous destination.
        val remappedStates = old.chapterStates.mapNotNull { state ->
            chapterMap[state.chapterId]?.let { return@mapNotNull state.copy(
                chapterId = it.id, number = it.number) }
            // States whose id is unmapped fall back to their stored number, if it is unique among
            // old chapters.
            val number = state.number
                ?.takeIf { n -> (oldCounts[n] ?: 0) <= 1 } ?: return@mapNotNull null
            targetByNumber[number]?.singleOrNull()
                ?.let { it.id to it.number }?.let { (chapterId, chapterNumber) ->
                    state.copy(chapterId = chapterId, number = chapterNumber)
                }
        }
        val remappedBookmarks = old.pageBookmarks.mapNotNull { bookmark ->
            val withoutSource = bookmark.removePrefix("saved:")
            // Longer keys are tried first, so a key that prefixes another cannot capture its
            // bookmarks; unmatched bookmarks are dropped.
            chapterMap.keys.sortedByDescending { it.length }.firstOrNull { withoutSource.startsWith("$it:") }
                ?.let { sourceId -> withoutSource.removePrefix("$sourceId:").let { rest -> "${if (bookmark.startsWith("saved:")) "saved:" else ""}${chapterMap.getValue(sourceId).id}:$rest" } }
        }.distinct()

        // Page and offset reset to zero when keepPageOffset is false; the highest chapter number
        // is null when no target number is finite and non-negative.
        return old.copy(
            manga = target,
            resumeChapterId = resumed.id, resumeChapterUrl = resumed.url, resumeChapterTitle = resumed.title,
            page = if (keepPageOffset) old.page else 0, offset = if (keepPageOffset) old.offset else 0f,
            lastReadAt = now,
            pageBookmarks = remappedBookmarks, lastReleaseAt = 0L,
            highestKnownChapterNumber = target.chapters.mapNotNull { it.number?.takeIf { n -> n.isFinite() && n >= 0 } }.maxOrNull(), chapterStates = remappedStates
        ).let { ChapterReadPolicy.merge(it, it) }
    }
}

package com.evtalio.reader

/**
 * Read, partial and unread marks per chapter, kept in LibraryEntry.chapterStates. Each mark carries
 * the time it was made, so the newest mark for a chapter wins when two copies of an entry merge.
 * A chapter without a mark is unread.
 */
object ChapterReadPolicy {
    private fun state(entry: LibraryEntry, chapter: MangaChapter): ChapterReadState? =
        entry.chapterStates.firstOrNull { it.chapterId == chapter.id }

    fun status(entry: LibraryEntry, chapter: MangaChapter): String = state(entry, chapter)?.status ?: "unread"

    fun isRead(entry: LibraryEntry, chapter: MangaChapter): Boolean = status(entry, chapter) == "read"

    // Time of the newest mark for the chapter, 0 when it has none.
    fun latestEventTime(entry: LibraryEntry, chapter: MangaChapter): Long = state(entry, chapter)?.updatedAt ?: 0L

    // Counts follow the chapter list the entry currently knows; locked chapters are not unread.
    fun readCount(entry: LibraryEntry): Int = entry.manga.chapters.distinctBy { it.id }.count { isRead(entry, it) }

    fun unreadCount(entry: LibraryEntry): Int =
        entry.manga.chapters.distinctBy { it.id }.count { !it.locked && !isRead(entry, it) }

    fun mark(entry: LibraryEntry, chapter: MangaChapter, status: String, at: Long): LibraryEntry {
        if (this.status(entry, chapter) == status) return entry
        val next = ChapterReadState(chapter.id, status, at.coerceAtLeast(0L), chapter.number?.takeIf { it.isFinite() && it >= 0 })
        val states = if (state(entry, chapter) == null) entry.chapterStates + next
            else entry.chapterStates.map { if (it.chapterId == chapter.id) next else it }
        return entry.copy(chapterStates = states)
    }

    // "read" marks every unlocked chapter read; any other status applies to every known chapter.
    fun markAll(entry: LibraryEntry, status: String, at: Long): LibraryEntry =
        entry.manga.chapters.distinctBy { it.id }
            .filter { status != "read" || !it.locked }
            .fold(entry) { current, chapter -> mark(current, chapter, status, at) }

    // Reaching the end marks the chapter read; reading partway marks it partial unless it is
    // already read.
    fun recordPosition(entry: LibraryEntry, chapter: MangaChapter, readAt: Long, complete: Boolean = false): LibraryEntry =
        when {
            complete -> mark(entry, chapter, "read", readAt)
            isRead(entry, chapter) -> entry
            else -> mark(entry, chapter, "partial", readAt)
        }

    /**
     * Keeps incoming's marks in their order, replacing each with prior's mark for the same chapter
     * when that one is newer, and appends prior's other marks. Equal times keep incoming. With no
     * prior, or the same entry on both sides, repeated chapter ids collapse to their newest mark.
     */
    fun merge(incoming: LibraryEntry, prior: LibraryEntry?): LibraryEntry {
        val merged = LinkedHashMap<String, ChapterReadState>()
        (incoming.chapterStates + prior?.chapterStates.orEmpty()).forEach { state ->
            val current = merged[state.chapterId]
            if (current == null || state.updatedAt > current.updatedAt) merged[state.chapterId] = state
        }
        val states = merged.values.toList()
        return if (states == incoming.chapterStates) incoming else incoming.copy(chapterStates = states)
    }
}

/*
 * Describes one pending progress save and folds it into a library entry. The entry comes back
 * unchanged when it is missing, belongs to another title, or already holds newer reads.
 */
package com.evtalio.reader

internal data class ReaderProgressWrite(
    val owner: String,
    val endpoint: String,
    val manga: MangaTitle,
    val chapter: MangaChapter,
    val page: Int,
    val offset: Float,
    val readAt: Long
) {
    fun merge(current: LibraryEntry?): LibraryEntry? {
        // Example: an entry with lastReadAt 500 ignores a write with readAt 400.
        if (current == null || current.manga.id != manga.id || current.manga.url != manga.url ||
            current.lastReadAt > readAt || ChapterReadPolicy.latestEventTime(
                current,
                chapter
            ) > readAt
        ) {
            return current
        }
        return ReadingHistoryPolicy.recordRead(
            current.copy(
                manga = current.manga.copy(
                    chapters = current.manga.chapters.ifEmpty {
                        // The stored chapter list is kept, and this write's chapters are used only
                        // when it is empty.
                        manga.chapters
                    }
                )
            ),
            chapter,
            page,
            offset,
            readAt
        ).copy(updatedAt = maxOf(current.updatedAt, readAt))
    }

    fun present(current: LibraryEntry?, committed: LibraryEntry): LibraryEntry? {
        // The shown entry is updated only when it is not newer than the committed one in revision,
        // read time and update time.
        if (current == null || current.manga.id != committed.manga.id ||
            current.manga.url != committed.manga.url ||
            current.revision > committed.revision ||
            current.lastReadAt > committed.lastReadAt ||
            current.updatedAt > committed.updatedAt
        ) {
            return current
        }
        return merge(current)?.copy(
            updatedAt = maxOf(current.updatedAt, committed.updatedAt),
            revision = committed.revision
        )
    }
}

/*
 * Computes previews and checks for library maintenance. It counts what a backup restore would add,
 * overlap or bring back, and how many chapters and bookmarks would carry over when a title moves
 * to another source. It also decides whether a finished download may be cleaned up, and projects
 * storage for the chapters still left. Each function works only from its arguments; the source
 * preview also uses SourceMigrationPolicy.migrate.
 */
package com.evtalio.reader

import com.evtalio.reader.source.DownloadEngine

object LibraryMaintenancePolicy {
    fun backup(existing: List<LibraryEntry>, backup: LibraryBackup): BackupRestorePreview {
        // If existing repeats an id, associateBy keeps the last entry for it. Bookmarks are then
        // counted against that entry, and for a title not yet in the library every bookmark counts
        // as new.
        val current = existing.associateBy { it.manga.id }
        return BackupRestorePreview(
            backup.entries.count { it.manga.id !in current },
            backup.entries.count { it.manga.id in current },
            backup.entries.count { item ->
                current[item.manga.id]?.let { item.lastReadAt > it.lastReadAt } == true
            },
            backup.entries.sumOf { item ->
                item.pageBookmarks.count { it !in current[item.manga.id]?.pageBookmarks.orEmpty() }
            },
            backup.removed.size
        )
    }

    fun source(original: LibraryEntry, target: MangaTitle, selected: MangaChapter): SourceMatchPreview {
        val migrated = SourceMigrationPolicy.migrate(original, target, selected)
        val sourceNumbers = original.manga.chapters.mapNotNull { it.number }.groupingBy { it }.eachCount()
        val targetNumbers = target.chapters.filterNot { it.locked }.mapNotNull { it.number }.groupingBy { it }.eachCount()
        // A chapter matches only when its number occurs exactly once in the source and exactly
        // once among unlocked target chapters. For example, source [1, 2, 2, null] against target
        // [1, 2] gives 1 matched and 3 unmatched.
        val matched = original.manga.chapters.count { chapter ->
            val number = chapter.number ?: return@count false
            sourceNumbers[number] == 1 && targetNumbers[number] == 1
        }
        return SourceMatchPreview(
            matched,
            original.manga.chapters.size - matched,
            migrated.pageBookmarks.size,
            (original.pageBookmarks.size - migrated.pageBookmarks.size).coerceAtLeast(0)
        )
    }

    fun cleanupEligible(
        record: DownloadRecord,
        entry: LibraryEntry?,
        completedAt: Long,
        days: Int,
        now: Long
    ): Boolean {
        // Any other retention period returns false, which turns cleanup off.
        if (days !in setOf(7, 14, 30, 90) || record.state != "complete" || entry == null || completedAt <= 0L) return false
        // The chapter the reader would resume from is kept, whether it is matched by id or by url.
        if (record.chapter.id == entry.resumeChapterId || record.chapter.url == entry.resumeChapterUrl) return false
        val state = entry.chapterStates.firstOrNull { it.chapterId == record.chapter.id } ?: return false
        return state.status == "read" &&
            state.updatedAt > 0L &&
            maxOf(state.updatedAt, completedAt) <= now - days * 86_400_000L
    }

    fun estimateBytes(savedChapterBytes: List<Long>, remainingChapters: Int): Long? {
        // Sizes that are zero, negative or above the engine's limit are left out of the average.
        val positive = savedChapterBytes.filter { it in 1..DownloadEngine.MAX_CHAPTER_BYTES }
        if (positive.isEmpty() || remainingChapters < 1) return null
        // Integer division truncates. For example, [100, 201] with 3 remaining gives 150 × 3 =
        // 450.
        return (positive.sum() / positive.size * remainingChapters).coerceAtLeast(1L)
    }
}

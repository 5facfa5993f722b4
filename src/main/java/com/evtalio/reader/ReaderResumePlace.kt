/*
 * Holds a saved reading position (chapter identity, page and fractional offset) and round-trips it
 * through JSON. from builds it from a LibraryEntry, filling a blank URL or title from the entry's
 * matching chapter, and fromJson reads back the keys toJson writes.
 */
package com.evtalio.reader

import org.json.JSONObject
import kotlin.math.abs

data class ReaderResumePlace(
    val chapterId: String,
    val chapterUrl: String,
    val chapterTitle: String,
    val page: Int,
    val offset: Float,
) {
    fun isSamePagePosition(other: ReaderResumePlace): Boolean {
        // Either an equal non-empty id or an equal non-empty URL counts, with trailing slashes
        // dropped, so ".../12/" matches ".../12".
        val sameChapter = (chapterId.isNotEmpty() && chapterId == other.chapterId) ||
            (chapterUrl.isNotEmpty() && chapterUrl.trimEnd('/') == other.chapterUrl.trimEnd('/'))
        // Offsets closer than 0.00001 count as equal, which absorbs float rounding.
        return sameChapter && page == other.page && abs(offset - other.offset) < 0.00001f
    }

    /**
     * The offset is widened to Double before it is stored.
     */
    fun toJson(): String =
        JSONObject()
            .put("chapterId", chapterId)
            .put("chapterUrl", chapterUrl)
            .put("chapterTitle", chapterTitle)
            .put("page", page)
            .put("offset", offset.toDouble())
            .toString()

    companion object {
        fun from(entry: LibraryEntry): ReaderResumePlace? {
            // Returns null when neither a chapter id nor a URL was saved.
            if (entry.resumeChapterId.isBlank() && entry.resumeChapterUrl.isBlank()) return null
            val chapter = entry.manga.chapters.firstOrNull { it.id == entry.resumeChapterId }
            // A NaN or infinite offset becomes 0 and finite values clamp to 0..1, so 1.4 becomes
            // 1.
            return ReaderResumePlace(
                chapterId = entry.resumeChapterId,
                chapterUrl = entry.resumeChapterUrl.ifBlank { chapter?.url.orEmpty() },
                chapterTitle = entry.resumeChapterTitle.ifBlank { chapter?.title ?: "Saved chapter" },
                page = entry.page,
                offset = entry.offset.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f,
            )
        }

        // Each getter throws a JSONException if its key is missing or has the wrong type.
        fun fromJson(value: JSONObject): ReaderResumePlace =
            ReaderResumePlace(
                chapterId = value.getString("chapterId"),
                chapterUrl = value.getString("chapterUrl"),
                chapterTitle = value.getString("chapterTitle"),
                page = value.getInt("page"),
                offset = value.getDouble("offset").toFloat(),
            )
    }
}

/*
 * Holds one library title's reading state (status, resume position, bookmarks, chapter read
 * states, latest chapter) and converts it to and from org.json objects. toJson writes the title
 * both as a flat field and as a nested manga object, and fromJson rebuilds the entry from the
 * nested object only. Revision never goes into the JSON, so fromJson takes it as an argument.
 */
package com.evtalio.reader

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * updatedAt defaults to the clock time when the entry is built, not when it is saved.
 */
data class LibraryEntry(
    val manga: MangaTitle,
    val status: String = "Reading",
    val resumeChapterId: String = "",
    val resumeChapterUrl: String = "",
    val resumeChapterTitle: String = "",
    val page: Int = 0,
    val offset: Float = 0f,
    val updatedAt: Long = System.currentTimeMillis(),
    val revision: Long = 0L,
    val pageBookmarks: List<String> = emptyList(),
    val lastReadAt: Long = 0L,
    val lastReleaseAt: Long = 0L,
    val highestKnownChapterNumber: Double? = null,
    val chapterStates: List<ChapterReadState> = emptyList(),
    val latestChapter: MangaChapter? = null,
) {
    /**
     * A null highestKnownChapterNumber makes JSONObject.put drop that key, so fromJson reads it
     * back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("title", manga.title)
        .put("manga", manga.toJson())
        .put("status", status)
        .put("resumeChapterId", resumeChapterId)
        .put("resumeChapterUrl", resumeChapterUrl)
        .put("resumeChapterTitle", resumeChapterTitle)
        .put("page", page)
        .put("offset", offset.toDouble())
        .put("updatedAt", updatedAt)
        .put("pageBookmarks", JSONArray(pageBookmarks))
        .put("lastReadAt", lastReadAt)
        .put("lastReleaseAt", lastReleaseAt)
        .put("highestKnownChapterNumber", highestKnownChapterNumber)
        .put("chapterStates", JSONArray(chapterStates.map { it.toJson() }))
        .put("latestChapter", LibraryChapterSummary.json(latestChapter))

    companion object {
        // Only a missing or non-object manga field throws; other fields fall back to defaults.
        @Throws(JSONException::class)
        fun fromJson(j: JSONObject, revision: Long = 0L): LibraryEntry {
            // Entries without lastReadAt fall back to updatedAt when a resume chapter is set
            val legacyReadAt = if (j.has("lastReadAt")) j.optLong("lastReadAt") else if (j.optString("resumeChapterId").isBlank()) {
                // With no lastReadAt key, a blank resumeChapterId, resumeChapterUrl "x" and
                // updatedAt 500, lastReadAt becomes 500; if both resume fields are blank it
                // becomes 0.
                if (j.optString("resumeChapterUrl").isBlank()) 0L else j.optLong("updatedAt")
            } else j.optLong("updatedAt")
            // Parsed first because LibraryChapterSummary.parse needs the title.
            val manga = MangaTitle.fromJson(j.getJSONObject("manga"))
            // Clamps stored values: page -3 becomes 0, offset 1.4 becomes 1.0, and a negative or
            // non-finite chapter number becomes null.
            return LibraryEntry(
                manga = manga,
                status = j.optString("status", "Reading"),
                resumeChapterId = j.optString("resumeChapterId"),
                resumeChapterUrl = j.optString("resumeChapterUrl"),
                resumeChapterTitle = j.optString("resumeChapterTitle"),
                page = j.optInt("page").coerceAtLeast(0),
                offset = j.optDouble("offset", 0.0).toFloat().coerceIn(0f, 1f),
                updatedAt = j.optLong("updatedAt"),
                revision = revision,
                pageBookmarks = (j.optJSONArray("pageBookmarks") ?: JSONArray()).strings(),
                lastReadAt = legacyReadAt.coerceAtLeast(0L),
                lastReleaseAt = j.optLong("lastReleaseAt").coerceAtLeast(0L),
                highestKnownChapterNumber = if (j.has("highestKnownChapterNumber") && !j.isNull("highestKnownChapterNumber")) j.optDouble("highestKnownChapterNumber").takeIf { it.isFinite() && it >= 0.0 } else null,
                chapterStates = ChapterReadState.fromArray(j.optJSONArray("chapterStates")),
                latestChapter = LibraryChapterSummary.parse(j.optJSONObject("latestChapter"), manga),
            )
        }
    }
}

/*
 * Holds one chapter's metadata and converts it to and from JSON, where fromJson rebuilds the id
 * from a non-blank url and normalizes the number and release date.
 */
package com.evtalio.reader

import kotlin.math.abs
import org.json.JSONObject

data class MangaChapter(
    val id: String,
    val title: String,
    val url: String,
    val number: Double? = null,
    val locked: Boolean = false,
    val releasedOn: String? = null,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("url", url)
        .put("number", number)
        .put("locked", locked)
        .put("releasedOn", releasedOn)

    companion object {
        // The id comes from stableId of a non-blank url, so it follows the url rather than the
        // stored "id" field.
        fun fromJson(j: JSONObject): MangaChapter = MangaChapter(
            id = j.optString("url").takeIf { it.isNotBlank() }?.let(::stableId) ?: j.optString("id"),
            title = j.optString("title", "Chapter"),
            url = j.optString("url"),
            number = if (j.has("number") && !j.isNull("number")) {
                // optDouble yields NaN for non-numeric values, and the check rejects NaN and
                // infinities, both of which become null.
                j.optDouble("number").takeIf { value -> abs(value) <= Double.MAX_VALUE }
            } else {
                null
            },
            locked = j.optBoolean("locked"),
            releasedOn = PublicationMetadata.date(j.optString("releasedOn")),
        )
    }
}

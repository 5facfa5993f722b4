/*
 * Describes a manga series with its chapters and handles JSON conversion; fromJson fills a blank
 * id from the url, cleans the title, and parses each chapter through MangaChapter.fromJson.
 */
package com.evtalio.reader

import org.json.JSONArray
import org.json.JSONObject

data class MangaTitle(
    val id: String,
    val title: String,
    val url: String,
    val source: String,
    val coverUrl: String = "",
    val chapters: List<MangaChapter> = emptyList(),
    val seriesStatus: String? = null,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("url", url)
        .put("source", source)
        .put("coverUrl", coverUrl)
        .put("seriesStatus", seriesStatus)
        .put("chapters", JSONArray(chapters.map { it.toJson() }))

    companion object {
        // The url is read first because the id fallback and the title cleanup both depend on it.
        fun fromJson(json: JSONObject): MangaTitle {
            val titleUrl = json.optString("url")
            return MangaTitle(
                id = json.optString("id").ifBlank { stableId(titleUrl) },
                title = MangaTitleText.cleanJoinedAlternate(json.optString("title", "Untitled"), titleUrl),
                url = titleUrl,
                source = json.optString("source"),
                coverUrl = json.optString("coverUrl"),
                chapters = (json.optJSONArray("chapters") ?: JSONArray()).objects()
                    .map { MangaChapter.fromJson(it) }
                    .toList(),
                seriesStatus = PublicationMetadata.status(json.optString("seriesStatus")),
            )
        }
    }
}

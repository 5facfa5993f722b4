/*
 * Converts Komga and Kavita JSON from a personal server into MangaTitle and MangaChapter records.
 * Each series and chapter gets an evtalio-personal URL built from the server config id and the
 * checked item id, and its record id is stableId of that URL, so the same item maps to the same id
 * on every load. Missing titles and numbers fall back through several fields to generated text,
 * and titles are cut to 500 characters.
 */
package com.evtalio.reader

import org.json.JSONArray
import org.json.JSONObject

object PersonalLibraryProtocol {
    /**
     * Accepts 1 to 128 letters, digits, underscores or hyphens and throws IllegalArgumentException
     * otherwise, so an id cannot add path segments or query text to the URLs built from it.
     */
    fun validId(id: String): String {
        require(id.matches(Regex("[A-Za-z0-9_-]{1,128}"))) {
            "The personal server returned an invalid item identifier."
        }
        return id
    }

    private fun series(config: PersonalServerConfig, id: String, title: String) = MangaTitle(
        id = stableId("evtalio-personal://${config.id}/series/${validId(id)}"),
        title = title.take(500).ifBlank { "Untitled" },
        url = "evtalio-personal://${config.id}/series/${validId(id)}",
        source = config.type,
    )

    fun komgaTitle(config: PersonalServerConfig, value: JSONObject): MangaTitle {
        val id = value.getString("id")
        // A missing metadata object or a blank title falls back to the series name.
        val title = value.optJSONObject("metadata")?.optString("title").orEmpty()
            .ifBlank { value.optString("name", "Untitled") }
        return series(config, id, title)
    }

    fun kavitaTitle(config: PersonalServerConfig, value: JSONObject): MangaTitle =
        series(config, value.getInt("id").toString(), value.optString("name", "Untitled"))

    fun komgaChapter(config: PersonalServerConfig, value: JSONObject): MangaChapter {
        val id = validId(value.getString("id"))
        val metadata = value.optJSONObject("metadata") ?: JSONObject()
        // A finite numberSort wins; otherwise the number text is parsed, and non-numeric text
        // leaves the number null.
        val number = metadata.optDouble("numberSort", Double.NaN).takeIf { it.isFinite() }
            ?: metadata.optString("number").toDoubleOrNull()
        val url = "evtalio-personal://${config.id}/chapter/$id"
        val title = metadata.optString("title").ifBlank {
            // Falls back to the name, then to "Book " plus the metadata number, or the id when
            // that key is absent.
            value.optString("name").ifBlank { "Book ${metadata.optString("number", id)}" }
        }
        return MangaChapter(
            id = stableId(url),
            title = title.take(500),
            url = url,
            number = number,
        )
    }

    fun kavitaChapters(config: PersonalServerConfig, volumes: JSONArray): List<MangaChapter> = volumes
        .objects()
        .flatMap { volume -> (volume.optJSONArray("chapters") ?: JSONArray()).objects() }
        .map { chapter ->
            val id = validId(chapter.getInt("id").toString())
            val url = "evtalio-personal://${config.id}/chapter/$id"
            // Tries minNumber, then a parsed number string, then sortOrder; a chapter with none of
            // them gets a null number.
            val number = chapter.optDouble("minNumber", Double.NaN).takeIf { it.isFinite() }
                ?: chapter.optString("number").toDoubleOrNull()
                ?: chapter.optDouble("sortOrder", Double.NaN).takeIf { it.isFinite() }
            MangaChapter(
                id = stableId(url),
                title = chapter.optString("titleName").ifBlank {
                    chapter.optString("range").takeIf(String::isNotBlank)
                        ?.let { "Chapter $it" } ?: "Chapter ${number ?: id}"
                }.take(500),
                url = url,
                number = number,
            )
        }
        .distinctBy { it.id }
        .sortedWith(compareBy<MangaChapter> { it.number ?: Double.MAX_VALUE }.thenBy { it.title })
}

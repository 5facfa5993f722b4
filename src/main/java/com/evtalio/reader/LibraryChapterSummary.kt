/*
 * Picks the chapter shown as a title's current chapter and stores it as JSON. `current` merges the
 * entry's stored chapter with the chapter list fetched for the title. `json` writes a marker field
 * that `parse` requires when reading the value back. `valid` is applied both when choosing a
 * chapter and when parsing one.
 */
package com.evtalio.reader

import com.evtalio.reader.source.SourceParser
import java.net.URI
import org.json.JSONObject

object LibraryChapterSummary {
    fun current(entry: LibraryEntry): MangaChapter? {
        return current(entry, ChapterListPolicy.forTitle(entry.manga))
    }

    /**
     * For example, if the stored chapter is 12 and the highest fetched chapter is 11, the stored
     * chapter wins; if two fetched chapters are both numbered 11, the result is null.
     */
    internal fun current(entry: LibraryEntry, canonicalChapters: List<MangaChapter>): MangaChapter? {
        val stored = entry.latestChapter?.takeIf { it.valid(entry.manga) }
        val fetched = canonicalChapters.distinctBy { it.id }
        // If no fetched chapter has a number, the stored chapter is returned, which may be null.
        val highest = fetched.mapNotNull(ChapterListPolicy::number).maxOrNull() ?: return stored
        if (stored?.number?.let { it > highest } == true) return stored
        val candidates = fetched.filter { ChapterListPolicy.number(it) == highest }
        // Ties on the highest number leave no single current chapter.
        if (candidates.size != 1) return null
        return candidates.single()
            .copy(title = ChapterListPolicy.label(candidates.single()), number = highest)
            .takeIf { it.valid(entry.manga) }
    }

    fun json(chapter: MangaChapter?): JSONObject? {
        return chapter?.toJson()?.put("numberUnique", true)
    }

    fun parse(value: JSONObject?, manga: MangaTitle): MangaChapter? {
        if (value == null) return null
        // Only objects tagged by `json`, and with a real Boolean `locked`, are accepted.
        if (value.opt("numberUnique") != true || value.opt("locked") !is Boolean) return null
        val chapter = MangaChapter(
            id = value.opt("id") as? String ?: return null,
            title = value.opt("title") as? String ?: return null,
            url = value.opt("url") as? String ?: return null,
            number = (value.opt("number") as? Number ?: return null).toDouble(),
            locked = value.getBoolean("locked"),
            releasedOn = PublicationMetadata.date(value.optString("releasedOn"))
        )
        return chapter.takeIf { it.valid(manga) }
    }

    // A chapter counts only if its URL stays on the title's host and its number matches the canonical one.
    private fun MangaChapter.valid(manga: MangaTitle): Boolean = runCatching {
        // Ids must be 1 to 128 letters, digits, underscores or hyphens.
        if (!id.matches(Regex("[A-Za-z0-9_-]{1,128}")) ||
            title.isBlank() ||
            title.length > 500 ||
            url.length > 4096
        ) {
            return@runCatching false
        }
        val value = number?.takeIf { it.isFinite() && it >= 0.0 } ?: return@runCatching false
        val base = SourceParser.safeUrl(manga.url, manga.url) ?: return@runCatching false
        val target = SourceParser.safeUrl(url, manga.url) ?: return@runCatching false
        val baseUri = URI(base)
        val targetUri = URI(target)
        val host = targetUri.host.lowercase().removePrefix("www.")
        if (host != baseUri.host.lowercase().removePrefix("www.")) return@runCatching false
        if (ChapterListPolicy.number(this) != value) return@runCatching false
        if (host == "mangahub.io") {
            // For this one host, the chapter alone must survive the title's chapter-list policy.
            // The trailing "/chapter-N" path segment must also equal the number, so
            // ".../chapter-12.5" fits number 12.5.
            if (ChapterListPolicy.forTitle(manga.copy(chapters = listOf(this))).size != 1) {
                return@runCatching false
            }
            val pathNumber = Regex("/chapter-(\\d+(?:\\.\\d+)?)/?$")
                .find(targetUri.path)
                ?.groupValues?.get(1)?.toDoubleOrNull()
            if (pathNumber != value) return@runCatching false
        }
        true
    }.getOrDefault(false)
}

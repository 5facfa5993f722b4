/*
 * Finds the neighbouring chapter in ascending order of stored number, with unnumbered chapters
 * last and ties in input order. The current chapter is matched by id, or by URL ignoring the
 * fragment and trailing slashes.
 */
package com.evtalio.reader

object ChapterNavigation {
    fun next(chapters: List<MangaChapter>, current: MangaChapter): MangaChapter? = adjacent(chapters, current, 1)
    fun previous(chapters: List<MangaChapter>, current: MangaChapter): MangaChapter? = adjacent(chapters, current, -1)

    private fun adjacent(chapters: List<MangaChapter>, current: MangaChapter, direction: Int): MangaChapter? {
        val ordered = chapters.distinctBy { it.id }.withIndex().sortedWith(
            compareBy({ it.value.number ?: Double.MAX_VALUE }, { it.index }),
        ).map { it.value }
        val position = ordered.indexOfFirst { candidate ->
            candidate.id == current.id || candidate.url.substringBefore('#').trimEnd('/') ==
                current.url.substringBefore('#').trimEnd('/')
        }
        // Gives null when the current chapter is missing or already at either end.
        return if (position >= 0) ordered.getOrNull(position + direction) else null
    }
}

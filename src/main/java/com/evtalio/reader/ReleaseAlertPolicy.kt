/*
 * Holds the pure rules for release alerts: normalizing settings, picking the highest valid chapter
 * number, merging catalogs and deciding whether an observed number is new. Nothing here touches
 * storage or the platform.
 */
package com.evtalio.reader

object ReleaseAlertPolicy {
    data class Decision(val highWater: Double?, val newlyReleased: Boolean)

    val intervals = listOf(15, 60, 360, 720, 1440)

    /**
     * An interval outside the list falls back to 360; enabling alerts forces autoRefresh on, and
     * pushEnabled survives only while alerts are enabled.
     */
    fun normalized(value: ReleaseAlertSettings) = value.copy(
        intervalMinutes = value.intervalMinutes.takeIf { it in intervals } ?: 360,
        autoRefresh = value.autoRefresh || value.enabled,
        pushEnabled = value.enabled && value.pushEnabled,
    )

    fun highest(chapters: List<MangaChapter>) =
        chapters.mapNotNull { it.number?.takeIf(::valid) }.maxOrNull()

    fun known(entry: LibraryEntry) = LibraryReleasePolicy.knownHighest(entry)

    fun catalog(
        current: List<MangaChapter>,
        observed: List<MangaChapter>,
        complete: Boolean,
    ): List<MangaChapter> {
        // Release dates already stored are copied by id onto observed chapters that lack one.
        val releaseDates = current.mapNotNull { chapter -> chapter.releasedOn?.let { chapter.id to it } }.toMap()
        val stampedObserved = if (releaseDates.isEmpty()) observed else observed.map { chapter ->
            if (chapter.releasedOn == null && chapter.id in releaseDates) {
                chapter.copy(releasedOn = releaseDates[chapter.id])
            } else chapter
        }
        // Observed entries replace current ones with the same id; the last 15,000 are kept, and
        // unnumbered chapters sort last.
        if (complete) return stampedObserved
        // Partial results update their overlap and keep chapters the source did not observe.
        return (current.associateBy { it.id } + stampedObserved.associateBy { it.id }).values
            .toList().takeLast(15_000).sortedWith(compareBy({ it.number ?: Double.MAX_VALUE }, { it.id }))
    }

    /**
     * Previous 10, known 12, observed 11: since 11 is above 10 but below 12, newlyReleased is
     * false and highWater becomes 12.
     */
    fun observe(previous: Double?, known: Double?, observed: Double?): Decision {
        val old = previous.takeIf(::valid) ?: known.takeIf(::valid)
        val latest = observed.takeIf(::valid)
        val newly = old != null && latest != null && latest > old &&
            known?.takeIf(::valid)?.let { latest >= it } != false
        return Decision(listOfNotNull(old, known.takeIf(::valid), latest).maxOrNull(), newly)
    }

    /**
     * Rejects null, NaN, infinite and negative numbers.
     */
    private fun valid(value: Double?) = value?.isFinite() == true && value >= 0
}

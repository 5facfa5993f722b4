package com.evtalio.reader

import java.math.BigDecimal

object LibraryReleasePolicy {
    fun home(entries: List<LibraryEntry>): List<LibraryEntry> {
        // With duplicate manga ids, associate keeps the last entry's flag.
        val candidates = entries.associate { it.manga.id to (newChapter(it) != null) }
        return home(entries, candidates)
    }

    internal fun home(
        entries: List<LibraryEntry>,
        pending: Map<String, Boolean>,
    ): List<LibraryEntry> {
        // Ids missing from the map count as non-candidates.
        fun candidate(entry: LibraryEntry) = pending[entry.manga.id] == true
        // Candidates order by release time, then read time; the rest the other way round.
        fun releasedAt(entry: LibraryEntry) =
            if (candidate(entry)) entry.lastReleaseAt.coerceAtLeast(0L)
            else ReadingHistoryPolicy.lastReadTime(entry)
        fun readAt(entry: LibraryEntry) =
            if (candidate(entry)) ReadingHistoryPolicy.lastReadTime(entry)
            else entry.lastReleaseAt.coerceAtLeast(0L)

        // HOME is a release monitor: unread-release candidates occupy the lead.
        return entries.sortedWith(
            compareByDescending<LibraryEntry> { candidate(it) }
                .thenByDescending(::releasedAt)
                .thenByDescending(::readAt)
                .thenBy { it.manga.title.lowercase() }
                .thenBy { it.manga.id },
        )
    }

    // Explicit sorts apply here; any other sort falls back to the Home order.
    fun library(
        entries: List<LibraryEntry>, sort: String = "Latest updates",
    ): List<LibraryEntry> {
        // The id tie-break keeps equal times in a stable order.
        if (sort == "Recently read") return entries.sortedWith(
            compareByDescending(ReadingHistoryPolicy::lastReadTime)
                .thenBy { it.manga.id },
        )
        if (sort == "Title A–Z") return entries.sortedWith(
            compareBy<LibraryEntry> { it.manga.title.lowercase() }
                .thenBy { it.manga.id },
        )
        return home(entries)
    }

    // Without a stamped release time, only a catalog advance beyond the trusted
    // stored baseline counts as a new chapter.
    fun newChapter(entry: LibraryEntry): MangaChapter? {
        val catalog = catalog(entry)
        val legacyBaseline = rejectedBaselines(entry, catalog).let { rejected ->
            storedBaseline(entry, rejected)
        }
        val latest = highest(catalog)
        // Unstamped entries need a strict advance over a trusted baseline. Stamped entries go on
        // even without a baseline.
        if (entry.lastReleaseAt <= 0L && (
                legacyBaseline == null || latest == null || !(latest > legacyBaseline))
        ) return null
        // The new chapter is the first unread, unlocked one at the highest known number.
        val baseline = listOfNotNull(legacyBaseline, latest).maxOrNull() ?: return null
        // The baseline is the higher of the stored and catalog numbers. If the stored 12 beats a
        // catalog top of 10, no chapter matches and the result is null. Sorting by id makes the
        // pick deterministic.
        return catalog.asSequence()
            .filter { !it.locked && ChapterListPolicy.number(it) == baseline }
            .sortedBy { it.id }
            .firstOrNull { !ChapterReadPolicy.isRead(entry, it) }
    }

    // A pending release wins, then a newer chapter after the resume point,
    // then the reading history label.
    fun chapterLabel(
        entry: LibraryEntry,
        release: MangaChapter? = newChapter(entry),
        available: MangaChapter? = release ?: latestAfterResume(entry),
    ): String = when {
        release != null -> chapterLabel(release)
        available != null -> "Latest ${chapterLabel(available)}"
        else -> ReadingHistoryPolicy.chapterLabel(entry)
    }

    /**
     * BigDecimal keeps numbers readable: 12.0 gives "Ch. 12" and 12.50 gives "Ch. 12.5".
     * toPlainString stops 100.0 from printing as "1E+2" after stripTrailingZeros.
     */
    fun chapterLabel(chapter: MangaChapter): String = ChapterListPolicy.number(chapter)
        ?.let { "Ch. ${BigDecimal.valueOf(it).stripTrailingZeros().toPlainString()}" }
        ?: chapter.title

    // The current catalog chapter, when it is unlocked, unread and numbered beyond
    // the resume chapter.
    fun latestAfterResume(entry: LibraryEntry): MangaChapter? {
        if (entry.lastReadAt <= 0L
            || (entry.resumeChapterUrl.isBlank() && entry.resumeChapterId.isBlank())
        ) return null
        // When the resume chapter is not listed, a chapter built from the stored resume fields
        // still lets its number be read.
        val resume = entry.manga.chapters.firstOrNull {
            it.id == entry.resumeChapterId || it.url == entry.resumeChapterUrl
        } ?: MangaChapter(entry.resumeChapterId, entry.resumeChapterTitle, entry.resumeChapterUrl)
        val resumeNumber = ChapterListPolicy.number(resume) ?: return null
        val current = LibraryChapterSummary.current(entry)?.takeIf { !it.locked } ?: return null
        // Compare by the current chapter's stored number.
        val currentOrder = current.number ?: return null
        return current.takeIf {
            currentOrder > resumeNumber
                && !ChapterReadPolicy.isRead(entry, it)
        }
    }

    // The title's chapter list, plus the summarized current chapter when it is
    // missing from the list and numbered beyond it.
    private fun catalog(entry: LibraryEntry): List<MangaChapter> {
        val chapters = ChapterListPolicy.forTitle(entry.manga)
        val current = LibraryChapterSummary.current(entry, chapters) ?: return chapters
        if (chapters.any { it.id == current.id }) return chapters
        val present = highest(chapters)
        if (present != null && !(current.number!! > present)) return chapters
        return chapters + current
    }

    private fun highest(chapters: List<MangaChapter>): Double? =
        chapters.mapNotNull(ChapterListPolicy::number).maxOrNull()

    /**
     * NaN, infinities and negatives never act as chapter numbers.
     */
    private fun valid(number: Double?): Double? =
        number?.takeIf { it.isFinite() && it >= 0 }

    // True when the current list reaches a higher chapter number than the previous one.
    fun hasNewRelease(previous: List<MangaChapter>, current: List<MangaChapter>): Boolean {
        // An empty or unnumbered previous list gives false, so a first fetch never counts as a
        // release.
        val old = highest(previous) ?: return false
        return (highest(current) ?: return false) > old
    }

    // Stored chapter numbers the live catalog no longer backs, plus MHub
    // date-derived numbers.
    internal fun rejectedBaselines(
        entry: LibraryEntry,
        chapters: List<MangaChapter> = catalog(entry),
    ): Set<Double> {
        val values = linkedSetOf<Double>()
        val live = chapters.map { it.id }.toSet()
        entry.manga.chapters.forEach { chapter ->
            val number = valid(chapter.number)
            // A stored number is rejected when its chapter left the live list or now parses to a
            // different number.
            if (number != null && (chapter.id !in live || ChapterListPolicy.number(chapter) != number)) {
                values += number
            }
            MHubCatalogAliasPolicy.oldDateNumber(chapter, entry.manga)?.let(values::add)
        }
        // Numbers the live catalog still carries are never rejected.
        if (values.isNotEmpty()) {
            // Removal runs after collection, so a number the live list carries survives even if a
            // stale chapter also produced it.
            chapters.mapNotNull(ChapterListPolicy::number).forEach(values::remove)
        }
        return values
    }

    // The stored highest chapter number, unless it was rejected.
    private fun storedBaseline(
        entry: LibraryEntry,
        rejected: Set<Double> = rejectedBaselines(entry),
    ): Double? = valid(entry.highestKnownChapterNumber)?.takeUnless(rejected::contains)

    // Highest of the trusted stored number and the catalog.
    internal fun knownHighest(
        entry: LibraryEntry,
        rejected: Set<Double> = rejectedBaselines(entry),
    ): Double? = listOfNotNull(storedBaseline(entry, rejected), highest(catalog(entry))).maxOrNull()

    // True when the catalog has advanced past the trusted stored number.
    private fun unstampedAdvance(
        entry: LibraryEntry,
        chapters: List<MangaChapter> = catalog(entry),
    ): Boolean {
        val before = storedBaseline(entry) ?: return false
        val after = highest(chapters) ?: return false
        return after > before
    }

    fun withCatalog(
        entry: LibraryEntry, chapters: List<MangaChapter>, detectedAt: Long,
    ): LibraryEntry {
        // An empty fetch returns the entry untouched, so a blank refresh never clears stored
        // chapters.
        if (chapters.isEmpty()) return entry
        // Filter the fresh chapters through the catalog rules without the cached summary.
        val refreshed = entry.copy(manga = entry.manga.copy(chapters = chapters), latestChapter = null)
        val accepted = catalog(refreshed)
        if (accepted.isEmpty()) return entry
        val before = knownHighest(entry)
        val after = highest(accepted)
        // The stamp never moves backwards because of maxOf. The unstamped branch accepts equality,
        // so a catalog that already matched the old advance still gets stamped.
        val stamped = if (before != null && after != null && (after > before
                // Without a stamp, an advance over the stored number also counts.
                || (entry.lastReleaseAt <= 0 && unstampedAdvance(entry) && after >= before))
        ) maxOf(entry.lastReleaseAt, detectedAt.coerceAtLeast(0L)) else entry.lastReleaseAt
        // The watermark never drops below the previous known highest.
        val watermark = listOfNotNull(before, after).maxOrNull()
        val merged = entry.manga.copy(chapters = accepted)
        return MHubCatalogAliasPolicy.remap(entry, accepted).copy(
            manga = merged, lastReleaseAt = stamped, highestKnownChapterNumber = watermark,
            latestChapter = LibraryChapterSummary.current(entry.copy(manga = merged, latestChapter = null)),
        )
    }

    fun preserveReleaseTime(incoming: LibraryEntry, prior: LibraryEntry?): LibraryEntry {
        val all = listOfNotNull(incoming, prior)
        // Rejections from either entry apply to both baselines.
        val rejected = all.flatMap { rejectedBaselines(it) }.toSet()
        val mergedReleaseAt = all.maxOf { it.lastReleaseAt.coerceAtLeast(0L) }
        val baseline = all.mapNotNull { storedBaseline(it, rejected) }.maxOrNull()
        val after = all.mapNotNull { highest(catalog(it)) }.maxOrNull()
        // With no release stamp on either side, the lower stored baseline is kept when the catalog
        // is ahead. Otherwise newChapter, which needs latest > baseline, would lose the advance: a
        // baseline of 10 with catalog 11 keeps 10, so chapter 11 still shows as new.
        val mergedBaseline =
            if (mergedReleaseAt <= 0L && baseline != null && after != null && after > baseline) baseline
            else listOfNotNull(baseline, after).maxOrNull()
        // distinctBy keeps the first copy, so incoming chapters win over prior ones with the same
        // id.
        val mergedChapters = all.flatMap { it.manga.chapters }.distinctBy { it.id }
        // Remap against the merged and prior chapters; an unchanged source with no
        // incoming chapters keeps the prior summary.
        val remapped = MHubCatalogAliasPolicy.remap(
            incoming, mergedChapters, prior?.manga?.chapters.orEmpty(),
        )
        val mergedLatest = remapped.latestChapter
            ?: if (prior != null && prior.manga.url == incoming.manga.url && incoming.manga.chapters.isEmpty()) {
                prior.latestChapter?.let {
                    // The prior summary is re-parsed against the incoming manga rather than reused
                    // as is.
                    LibraryChapterSummary.parse(LibraryChapterSummary.json(it), incoming.manga)
                }
            } else null
        return remapped.copy(lastReleaseAt = mergedReleaseAt,
            highestKnownChapterNumber = mergedBaseline, latestChapter = mergedLatest)
    }

    // Auth, rate-limit and server failures pause the host.
    fun shouldPauseHost(statusCode: Int?, failureKind: String?): Boolean =
        statusCode in setOf(401, 403, 429) || statusCode in 500..599 ||
            failureKind in setOf("network", "access", "rate_limit", "server", "browser_required")
}

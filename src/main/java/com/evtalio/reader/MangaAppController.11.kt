package com.evtalio.reader

import android.content.Context
import java.io.File
import java.net.URI
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

// This file shows part 11 of 18 of the MangaAppController class. This part covers detecting
// a page and saving it to the library, opening detected and saved chapters, resuming reads,
// and finding a ready download for a chapter. It uses these members declared in other parts:
//   val releaseAlertSettings: ReleaseAlertSettings
//   var notificationLibraryEntry: LibraryEntry? (private set)
//   internal var readerResumeChoice: ReaderResumeChoice? (private set)
//   val downloads: List<DownloadRecord>
//   var notice: String
//   var detected: DetectedPage? (private set)
//   var activeTitle: MangaTitle?
//   var browserUrl: String (private set)
//   internal val accountId: String
//   fun scheduleSync(z: Boolean), where z has a default
//   fun requestBrowser(url: String)
//   fun requiresSourceReader(url: String): Boolean
//   fun openChapter(requested: MangaTitle, requestedChapter: MangaChapter)
//   fun openParsed(title: MangaTitle, chapter: MangaChapter, manifest: JSONObject, z: Boolean), where z has a default
//   private fun acceptDownloadRecovery(chapterUrl: String, manifest: JSONObject)
internal class MangaAppController(
    private val context: Context,
) {
    private val store = LocalStore(context)

    private var currentManifest: JSONObject? = null

    var pendingRead = false

    companion object

    fun acceptDetection(rawJson: String, url: String) {
        runCatching {
            if (requiresSourceReader(url)) return

            if (!SourceCatalog.nativeAllowed(url)) {
                browserUrl = url
                detected = null
                return
            }

            val parsed = JSONTokener(rawJson).nextValue().let {
                if (it is String) JSONTokener(it).nextValue() else it
            } as? JSONObject ?: return
            // Drop any personal server id the page supplied.
            parsed.remove("personalServerId")
            if (parsed.optString("url").trimEnd(*charArrayOf('/')) != url.trimEnd(*charArrayOf('/'))) return
            browserUrl = url
            val kind = parsed.optString("kind", "unknown")
            val titleUrl = parsed.optString("titleUrl").ifBlank { url.substringBefore("/chapter/") }
            val chapterUrl = url

            val chapters = (parsed.optJSONArray("chapters") ?: JSONArray()).objects()
                .map(MangaChapter::fromJson)
                .distinctBy(MangaChapter::url)
                .take(15_000)
            val detectedTitle = parsed.optString("title").ifBlank { "Manga" }
            val title = MangaTitleText.cleanJoinedAlternate(detectedTitle, titleUrl)
            val detectedManga = if (kind != "unknown") {
                MangaTitle(
                    titleUrl.stableId(),
                    title,
                    titleUrl,
                    parsed.optString("source").ifBlank { URI(chapterUrl).host ?: "" },
                    parsed.optString("coverUrl").ifBlank {
                        store.entry(accountId, titleUrl.stableId())?.manga?.coverUrl.orEmpty()
                    },
                    chapters,
                    PublicationMetadata.status(parsed.optString("seriesStatus")),
                )
            } else null
            val chapter = if (kind == "chapter") {
                MangaChapter(
                    url.stableId(),
                    parsed.optString("chapterTitle", "Chapter"),
                    url,
                    parsed.optDouble("chapterNumber").takeIf { abs(it) <= Double.MAX_VALUE },
                    parsed.optBoolean("locked"),
                )
            } else null
            val imageUrls = (parsed.optJSONArray("imageUrls") ?: JSONArray()).strings()
            detected = DetectedPage(kind, detectedManga, chapter, imageUrls, chapterUrl)
            detectedManga?.let { manga ->
                val saved = store.activeSourceTitle(accountId, manga)
                if (saved != null) {
                    val updated = store.updateEntry(accountId, saved.manga.id) { currentEntry ->
                        val baseline = if (kind == "title") {
                            parsed.optBoolean("catalogComplete", true)
                        } else {
                            false
                        }
                        val trustedChapters = ReleaseAlertPolicy.catalog(
                            previous = currentEntry.manga.chapters,
                            fetched = chapters,
                            establishTitleBaseline = baseline,
                        )
                        val baselined = LibraryReleasePolicy.withCatalog(
                            entry = currentEntry,
                            fetched = trustedChapters,
                            now = System.currentTimeMillis(),
                        )
                        baselined.copy(
                            manga = currentEntry.manga.copy(
                                title = manga.title,
                                coverUrl = manga.coverUrl.ifBlank { currentEntry.manga.coverUrl },
                                chapters = baselined.manga.chapters,
                                seriesStatus = manga.seriesStatus
                                    ?: currentEntry.manga.seriesStatus,
                            ),
                        )
                    }
                    if (updated != null && activeTitle?.id == saved.manga.id) {
                        activeTitle = updated.manga
                    }
                }
            }
            if (kind == "chapter" && imageUrls.isNotEmpty() && chapter != null) {
                currentManifest = parsed
                acceptDownloadRecovery(url, parsed)
                if (pendingRead) {
                    pendingRead = false
                    openParsed(detectedManga!!, chapter, parsed)
                }
            }
        }.onFailure {
            notice = "This page could not be detected. Wait for it to load, then try Detect."
        }
    }

    fun savedBrowserTitle(title: MangaTitle?): LibraryEntry? =
        title?.let { store.activeSourceTitle(accountId, it) }

    fun openSavedBrowserTitle(title: MangaTitle) {
        notificationLibraryEntry = store.activeSourceTitle(accountId, title)
    }

    fun addDetected() { detected?.title?.let(::addTitle) }

    fun addTitle(manga: MangaTitle): LibraryEntry {
        val saved = store.addSourceTitle(accountId, manga, System.currentTimeMillis())
        if (releaseAlertSettings.enabled) {
            ReleaseAlertLedger(context).use { it.seed(accountId, listOf(saved)) }
        }
        if (activeTitle?.id == saved.manga.id) activeTitle = saved.manga
        notice = "Saved in your library."
        scheduleSync()
        return saved
    }

    fun readDetected() {
        val current = detected ?: return
        if (current.kind == "chapter") {
            openDetectedChapter()
            return
        }
        val manga = current.title ?: return
        val entry = store.activeSourceTitle(accountId, manga) ?: addTitle(manga)
        openEntry(entry.manga.id)
    }

    fun openDetectedChapter() {
        val still = detected
        if (still == null || requiresSourceReader(still.url)) return
        val manga = still.title?.let { store.activeSourceTitle(accountId, it)?.manga ?: it } ?: return
        val chapter = still.chapter ?: return
        if (still.imageUrls.isEmpty()) {
            openChapter(manga, chapter)
        } else {
            openParsed(
                manga,
                chapter,
                currentManifest ?: JSONObject()
                    .put("url", still.url)
                    .put("chapterUrl", still.url)
                    .put("imageUrls", JSONArray(still.imageUrls)),
            )
        }
    }

    fun openEntry(id: String) {
        val entry = store.entry(accountId, id) ?: return
        val choice = store.readerResumeChoice(accountId, entry)
        if (choice != null) {
            readerResumeChoice = choice
            return
        }
        openSavedEntry(entry)
    }

    internal fun dismissReaderResumeChoice() {
        readerResumeChoice = null
    }

    internal fun chooseReaderResume(useDevice: Boolean) {
        val choice = readerResumeChoice ?: return
        readerResumeChoice = null
        if (!store.resolveReaderResume(accountId, choice, useDevice)) {
            openEntry(choice.titleId)
            return
        }
        store.entry(accountId, choice.titleId)?.let(::openSavedEntry)
        if (useDevice) scheduleSync()
    }

    private fun openSavedEntry(entry: LibraryEntry) {
        val manga = entry.manga
        val chapter = manga.chapters.firstOrNull { it.id == entry.resumeChapterId } ?: entry.resumeChapterUrl
            ?.takeIf(String::isNotBlank)
            ?.let {
                MangaChapter(
                    entry.resumeChapterId.ifBlank { it.stableId() },
                    entry.resumeChapterTitle.ifBlank { "Continue reading" },
                    it,
                )
            }
            ?: manga.chapters.filterNot(MangaChapter::locked).minByOrNull { it.number ?: Double.MAX_VALUE }
        if (chapter != null) openChapter(manga, chapter) else {
            pendingRead = false
            if (manga.source == "Bundled sample") {
                notice = "The bundled sample is no longer included."
            } else {
                requestBrowser(manga.url)
            }
        }
    }

    fun openNewChapter(id: String) {
        val entry = store.entry(accountId, id) ?: return
        val chapter = LibraryReleasePolicy.newChapter(entry) ?: LibraryReleasePolicy.latestAfterResume(entry)
            ?: return
        openChapter(entry.manga, chapter)
    }

    private fun readyDownload(
        owner: String,
        manga: MangaTitle,
        chapter: MangaChapter,
    ): DownloadRecord? {
        // A download is ready when it belongs to this title, finished, and all its pages still exist.
        fun complete(record: DownloadRecord): Boolean = record.mangaId == manga.id &&
            record.state == "complete" &&
            record.localPages.isNotEmpty() &&
            record.localPages.all { File(it).isFile }

        val jobId = (manga.id + ":" + chapter.id).stableId()
        store.download(owner, jobId)?.takeIf { complete(it) }?.let { return it }
        val promoted = if (owner == accountId) {
            downloads.firstOrNull { complete(it) && it.chapter.id == chapter.id }
        } else null
        if (promoted != null) return promoted
        if (SourceCatalog.forUrl(manga.url)?.id != "mangahub") return null
        return store.downloads(owner).firstOrNull { record ->
            complete(record) && MHubCatalogAliasPolicy.matches(record.chapter, chapter, manga)
        }
    }
}

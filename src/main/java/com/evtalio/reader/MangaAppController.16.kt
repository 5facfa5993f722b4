package com.evtalio.reader

import android.content.Context
import android.content.SharedPreferences
import com.evtalio.reader.source.SourceEngine
import com.evtalio.reader.source.SourceParser
import java.io.File
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class MangaAppController {

    companion object

    private lateinit var context: Context
    private lateinit var store: LocalStore
    private lateinit var engine: SourceEngine
    private var currentManifest: JSONObject? = null
    private var migrationOwner: String? = null
    private lateinit var settings: SharedPreferences
    private lateinit var downloadPreferences: DownloadPreferences
    private lateinit var personalStore: PersonalServerStore
    private lateinit var personalClient: PersonalLibraryClient

    fun browsePersonalServer(id: String, page: Int) {
        // Captured before the busy work so a result arriving after an account switch can be
        // recognised and dropped.
        val owner = accountId
        val server = personalStore.list(owner).firstOrNull { it.id == id } ?: return
        runBusy {
            val searchTerm = searchText.ifBlank { null }
            val catalog = personalClient.browse(server, page, searchTerm)
            // The catalog is applied only if the same account is still signed in; otherwise it is
            // discarded unsaved.
            if (owner == accountId) {
                discovery = DiscoverResult(
                    source = server.name,
                    exact = false,
                    titles = catalog.titles,
                    serverUrl = server.url,
                    sourceQuery = searchTerm,
                    page = catalog.page,
                    totalPages = catalog.totalPages,
                    totalTitles = catalog.totalTitles
                )
                persistDiscovery(owner)
                detected = null
                activeTitle = null
            }
        }
    }

    fun addPersonalTitle(manga: MangaTitle) {
        val owner = accountId
        runBusy {
            store.put(owner, LibraryEntry(manga))
            setNotice("Added to your library.")
        }
    }

    /**
     * Recording the owner lets later migration steps ignore a target loaded or confirmed under
     * another account.
     */
    fun beginSourceMigration(id: String) { migrationOriginal = store.entry(accountId, id); migrationTarget = null; migrationOwner = accountId; setMigrationVisible(migrationOriginal != null) }
    fun cancelSourceMigration() { migrationOriginal = null; migrationTarget = null; migrationOwner = null; setMigrationVisible(false) }
    fun openMigrationBrowser(url: String) { setMigrationVisible(false); requestBrowser(url) }

    fun useDetectedMigrationTarget() {
        val previewTitle = detected?.title ?: return
        // A migration must resume at a chapter of the target, so a preview without chapters cannot
        // serve as one.
        if (previewTitle.chapters.isEmpty()) { setNotice("Detect the title's chapter list first."); return }
        migrationTarget = previewTitle
        setMigrationVisible(true)
    }

    fun loadMigrationTarget(url: String) {
        val owner = accountId; val safe = SourceParser.safeUrl(url, url)
        if (safe == null || !SourceCatalog.nativeAllowed(url)) { setNotice("Use a supported source's HTTPS manga title address."); return }
        runBusy {
            // A missing "chapters" array counts as empty and fails on the next line.
            val result = engine.loadTitle(safe); val chapters = objects(result.optJSONArray("chapters") ?: JSONArray()).map { MangaChapter.fromJson(it) }
            if (chapters.isEmpty()) throw IllegalArgumentException("No chapter list found. Open the website and detect the title first.")
            // Set only while both the account and the migration's owner are unchanged since the
            // load began.
            if (owner == accountId && migrationOwner == owner) migrationTarget = MangaTitle(stableId(safe), result.optString("title", "Manga"), safe, URI(safe).host.orEmpty(), result.optString("coverUrl"), chapters)
        }
    }

    fun confirmSourceMigration(chapterId: String, keepPageOffset: Boolean, keepOriginal: Boolean = false) {
        runCatching {
            // A `return` here leaves the whole function, because `runCatching` is inline; a
            // missing original, target or chapter ends it silently.
            val originalId = migrationOriginal?.manga?.id ?: return; val target = migrationTarget?.takeIf { migrationOwner == accountId } ?: return
            val current = store.entry(accountId, originalId) ?: return
            val chapter = target.chapters.firstOrNull { it.id == chapterId } ?: return
            // Equal ids mean the same source, so there is nothing to migrate.
            if (target.id == current.manga.id) { setNotice("Choose a different source for this title."); return }
            // Refused when the target source already has an active library entry, so that entry's
            // data is never merged or overwritten.
            if (store.activeSourceTitle(accountId, target) != null) { setNotice("This source is already in your library. Use its existing entry or remove it before changing sources."); return }
            val migrated = SourceMigrationPolicy.migrate(current, target, chapter, System.currentTimeMillis(), keepPageOffset)
            // Migration state is cleared only after the store write succeeds; a thrown error keeps
            // the dialog state and shows the failure notice.
            store.migrateSource(accountId, current.manga.id, migrated, keepOriginal); cancelSourceMigration(); scheduleSync()
            setNotice(if (keepOriginal) "Alternate source saved. Both sources retain their own progress and bookmarks." else "Saved source changed. The original is in Recently removed, and its downloads are kept.")
        }.onFailure { setNotice(it.message ?: "Could not change this source. Original data is kept.") }
    }

    fun changePrefs(value: ReaderPrefs) {
        setPrefs(value)
        // Preferences are kept per account and title, and nothing is saved while no title is open.
        activeTitle?.id?.let { titleId -> settings.edit().putString("reader.$accountId.$titleId", JSONObject().put("gap", value.gap).put("autoSpeed", value.autoSpeed).put("zoom", value.zoom).put("direction", value.direction).toString()).apply() }
    }

    private fun loadPrefs(titleId: String) {
        // Unreadable JSON falls back to defaults; missing keys give gap 0, speeds and zoom 1.0,
        // and "Vertical".
        setPrefs(runCatching {
            val item = JSONObject(settings.getString("reader.$accountId.$titleId", "{}")!!)
            ReaderPrefs(item.optInt("gap"), item.optDouble("autoSpeed", 1.0).toFloat(), item.optDouble("zoom", 1.0).toFloat(), item.optString("direction", "Vertical"))
        }.getOrDefault(ReaderPrefs()))
    }

    fun downloadCurrent() { val manga = activeTitle ?: return; val chapter = activeChapter ?: return; queueDownload(manga, chapter, currentManifest) }
    /**
     * The open manifest is reused only when it belongs to this chapter.
     */
    fun downloadChapter(manga: MangaTitle, chapter: MangaChapter) { queueDownload(manga, chapter, currentManifest?.takeIf { activeChapter?.id == chapter.id }) }

    private fun queueDownload(requestedManga: MangaTitle, requestedChapter: MangaChapter, ready: JSONObject?) {
        // Uses the library's active source for the title, so a migrated title downloads from its
        // current source.
        val manga = store.activeSourceTitle(accountId, requestedManga)?.manga ?: requestedManga
        val chapter = MHubCatalogAliasPolicy.resolved(requestedChapter, manga)
        val alreadyAvailable = "This chapter is already available offline."
        if (manga.id == "sample-pepper-carrot" || manga.source == "Bundled sample") {
            setNotice(if (readyDownload(accountId, manga, chapter) == null) "The bundled sample is no longer available to download." else alreadyAvailable); return
        }
        if (chapter.locked) { setNotice("Locked chapters cannot be downloaded."); return }
        if (!SourceCatalog.nativeAllowed(manga.url)) { setNotice(SourceCatalog.forUrl(manga.url)?.reason ?: "Native downloads are not enabled for this source."); return }
        if (manga.url.startsWith("evtalio-local:")) { setNotice("Import the original CBZ/ZIP to restore its local pages."); return }
        // Derived from manga id and chapter id, so the same pair always maps to the same download
        // record.
        val owner = accountId; val id = stableId("${manga.id}:${chapter.id}")
        val existing = store.download(owner, id)
        if (readyDownload(owner, manga, chapter) != null) { setNotice(alreadyAvailable); return }
        // Unfinished chapters belonging to a batch are left to the series resume.
        if (existing != null && existing.state != "complete" && existing.batchId.isNotBlank()) { setNotice("This chapter is in a series download. Use Resume series download in Downloads."); return }
        // Complete only counts when every stored page file still exists.
        if (existing != null && existing.state == "complete" && existing.localPages.isNotEmpty() && existing.localPages.all { File(it).isFile }) { setNotice(alreadyAvailable); return }
        runDownloadPreparation(owner) {
            if (!DownloadPreferencePolicy.networkAllowed(downloadPreferences.read(), downloadPreferences.validatedWifi())) throw IllegalArgumentException("Downloads are set to Wi-Fi only. Connect to validated Wi-Fi or change Download preferences.")
            // Prefer the open chapter's manifest, then a stored one with pages, before fetching it again.
            val manifest = ready?.takeIf { it.optString("chapterUrl").ifBlank { it.optString("url") } == chapter.url }
                ?: store.manifest(owner, id)?.takeIf { it.optJSONArray("imageUrls")?.length()?.let { count -> count > 0 } == true }
                ?: if (chapter.url.startsWith("evtalio-personal:")) personalClient.loadChapter(owner, chapter) else engine.loadChapter(chapter.url)
            // The account changed during the fetch, so nothing is stored or started.
            if (owner != accountId) return@runDownloadPreparation
            store.putDownload(owner, DownloadRecord(id, manga.id, manga.title, chapter, "queued", 0, manifest.optJSONArray("imageUrls")?.length() ?: 0), manifest)
            // Ensures the downloaded chapter has a library entry under this account.
            if (store.entry(owner, manga.id) == null) store.put(owner, LibraryEntry(manga))
            DownloadService.start(context, owner, id); setNotice("Download started. Progress is in Downloads.")
        }
    }

}

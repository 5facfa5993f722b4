package com.evtalio.reader

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file is an excerpt of the MangaAppController class. It holds the part that edits the library,
// starts backup import and export, and handles account recovery and personal server actions.
// Members declared in other parts of the class that this part relies on:
//   fun setBackupFromPreviousDevice(value: Boolean)
//   var downloadSettings: DownloadSettings (private set)
//   var pendingBackup: LibraryBackup?
//   fun setBackupRestorePreview(preview: BackupRestorePreview?)
//   private fun setRecoveryCode(code: String?)
//   fun setPersonalTitles(list: List<MangaTitle>)
//   fun setSelectedPersonalServer(id: String?)
//   var pendingUndoId: String? (private set)
//   val account: Account?
//   fun setNotice(message: String)
//   val apiBase: String
//   val activeTitle: MangaTitle?
//   val activeChapter: MangaChapter?
//   val readerPages: List<String>
//   val accountId: String
//   fun refresh()
//   private fun runBusy(block: suspend () -> Any?)
//   private fun runDownloadPreparation(owner: String, block: suspend () -> Any?)
//   fun scheduleSync(force: Boolean = false)
//   fun browsePersonalServer(id: String, page: Int = 0)
class MangaAppController {
  companion object

  private lateinit var context: Context
  private lateinit var scope: CoroutineScope
  private lateinit var store: LocalStore
  private lateinit var readerProgressWriter: ReaderProgressWriter<ReaderProgressWrite>
  private lateinit var api: ApiClient
  private lateinit var downloadPreferences: DownloadPreferences
  private lateinit var personalStore: PersonalServerStore
  private var token: String? = null
  private var pendingUndoOwner: String? = null
  private var pendingBackupOwner: String? = null

  fun removeEntry(id: String) {
    // Drop pending progress writes for the open title before it is deleted.
    if (activeTitle?.id == id) readerProgressWriter.invalidate()
    val removed = store.entry(accountId, id) ?: return
    store.delete(accountId, id)
    // Only the latest removal can be undone, and only by the account that made it.
    pendingUndoId = id
    pendingUndoOwner = accountId
    setNotice("${removed.manga.title} removed from your library.")
    scheduleSync()
  }

  fun restoreRemoved(id: String) {
    // A pending undo recorded by another account is never restored into the current one.
    if (pendingUndoId == id && pendingUndoOwner != accountId) return
    if (store.restoreEntry(accountId, id)) {
      pendingUndoId = null
      pendingUndoOwner = null
      setNotice("Title and saved reading progress restored.")
      scheduleSync()
    }
  }

  fun undoRemoval(id: String) {
    if (pendingUndoId == id && pendingUndoOwner == accountId) restoreRemoved(id)
  }

  fun markChapter(mangaId: String, chapterId: String, status: String) {
    try {
      // An unknown chapter id returns the entry unchanged. Sync is scheduled only when updateEntry
      // returns non-null.
      if (store.updateEntry(accountId, mangaId) { entry ->
        val chapter = entry.manga.chapters.firstOrNull { it.id == chapterId }
          ?: return@updateEntry entry
        ChapterReadPolicy.mark(entry, chapter, status, System.currentTimeMillis())
      } != null) scheduleSync()
    } catch (caught: Throwable) {
      setNotice(caught.message ?: "Could not save chapter status.")
    }
  }

  fun markAllChapters(mangaId: String, status: String) {
    // The owner is captured so that the busy task writes to the account that started it.
    val owner = accountId
    // Only titles saved in this account's library can be bulk-marked.
    if (store.entry(owner, mangaId) == null) return
    runBusy { markAllChaptersAuthorized(owner, status, mangaId) }
  }

  fun markCurrentChapterRead() {
    val title = activeTitle ?: return
    val chapter = activeChapter ?: return
    // Nothing is marked while no pages are loaded or the chapter is locked.
    if (readerPages.isEmpty() || chapter.locked) return
    var changed = false
    // Only mark when the stored entry is still the open title and the chapter is unread.
    store.updateEntry(accountId, title.id) { entry ->
      if (entry.manga.url != title.url || ChapterReadPolicy.isRead(entry, chapter)) {
        return@updateEntry entry
      }
      ReadingHistoryPolicy.completeRead(
        entry,
        chapter,
        System.currentTimeMillis()
      ).also { changed = it != entry }
    }
    if (changed) {
      scheduleSync()
    }
  }

  fun saveDownloadSettings(value: DownloadSettings) {
    val owner = accountId
    val normalized = DownloadPreferencePolicy.normalized(value)
    // The shared download preferences always store cleanupReadAfterDays as 0. The real value is
    // saved per owner through DownloadMaintenance.saveChoice and put back only on the in-memory
    // copy.
    downloadSettings = downloadPreferences.save(
      normalized.copy(cleanupReadAfterDays = 0)
    ).copy(cleanupReadAfterDays = normalized.cleanupReadAfterDays)
    DownloadMaintenance.saveChoice(
      context,
      owner,
      normalized.cleanupReadAfterDays
    )
    // Cleanup runs off the main thread for the owner captured above.
    scope.launch(Dispatchers.IO) { DownloadMaintenance.cleanup(context, owner, true) }
    setNotice("Download preferences saved. Paused downloads can be resumed in Downloads.")
  }

  fun downloadNextUnread(manga: MangaTitle) {
    // A title not in the library counts as having no chapters read.
    val entry = store.entry(accountId, manga.id) ?: LibraryEntry(manga)
    val read = manga.chapters
      .filter { ChapterReadPolicy.isRead(entry, it) }
      .map { it.id }
      .toSet()
    val unread = DownloadPreferencePolicy.nextUnread(
      manga.chapters,
      read,
      downloadSettings.nextUnreadCount,
      entry.resumeChapterId.ifBlank { null }
    )
    if (unread.isEmpty()) {
      setNotice("No unread chapters in the saved list. Refresh this title first.")
      return
    }
    val owner = accountId
    runDownloadPreparation(owner) {
      // The account and the saved title URL are checked again inside the task. If the title was
      // removed or replaced meanwhile, nothing is enqueued.
      if (accountId != owner || store.entry(owner, manga.id)?.manga?.url != manga.url) {
        throw IllegalStateException("Library changed. Choose Download again.")
      }
      when (val result = DownloadManager(
        context,
        computeStorageAdapter(context)
      ).enqueueMissing(
        manga,
        unread,
        parseCredentials(manga.requestHeaders),
        owner
      )) {
        is DownloadRequestResult.Success -> setNotice(result.message)
        is DownloadRequestResult.Failure -> {
          // The retry group is recorded for the owner before the failure is thrown.
          if (result.retryGroup != null) setRetryGroup(owner, result.retryGroup)
          throw IllegalStateException(result.message)
        }
      }
    }
  }

  fun showNotice(message: String) = setNotice(message)

  fun exportLibrary(uri: Uri, expectedOwner: String = accountId) {
    val owner = accountId
    // Export is refused if the account changed after the caller chose the file.
    if (owner != expectedOwner) {
      setNotice("Library changed. Choose Export again.")
      return
    }
    runBusy {
      withContext(Dispatchers.IO) {
        // Authorization runs before the file is opened, so a refused export never touches the
        // target.
        authorizeLibraryBackupExport(owner)
        context.contentResolver.openOutputStream(uri).use {
          it ?: error("Backup file is unavailable.")
          backupRepository.exportToStream(owner, it)
        }
      }
      setNotice("Library backup saved. Chapter files and passwords are not included.")
    }
  }

  fun previewBackup(uri: Uri, expectedOwner: String = accountId) {
    val owner = accountId
    if (owner != expectedOwner) return
    runBusy {
      val backup = context.contentResolver.openInputStream(uri)
        ?.use(PortableLibraryCodec::decode)
        ?: error("Backup file is unavailable.")
      authorizeLibraryBackupImport(owner, backup)
      setBackupFromPreviousDevice(backup.entries.any { !it.favorite && !it.downloaded })
      // Preview entries carry no request headers.
      val importedData = backup.entries.map { imported -> imported.copy(requestHeaders = "") }
      // Check each saved reader position against the best known chapter list.
      val ready = importedData.map { entry ->
        val chapters = if (entry.manga.chapters.isNotEmpty()) entry.manga.chapters else
          LocalDownloads.chapters(context, owner, entry.manga.url).ifEmpty {
            store.catalogueTitle(entry.manga.url)?.chapters.orEmpty()
          }
        entry.withReaderPosition(
          entry.resumePageOneBased,
          entry.resumeCompleted,
          chapters
        )
      }
      setBackupRestorePreview(BackupImport.preview(backup.copy(entries = importedData), ready))
      // The owner is stored with the pending backup so that confirmBackupImport can detect an
      // account switch.
      pendingBackupOwner = owner
      pendingBackup = backup
    }
  }

  fun cancelBackupImport() {
    pendingBackup = null
    pendingBackupOwner = null
    setBackupFromPreviousDevice(false)
    setBackupRestorePreview(null)
  }

  fun confirmBackupImport() {
    val backup = pendingBackup ?: return
    val owner = pendingBackupOwner ?: return
    // If the account changed since the preview, the pending import is dropped rather than applied
    // to another library.
    if (owner != accountId) {
      cancelBackupImport()
      return
    }
    runBusy {
      val current = backup
      // Authorization is checked again at confirm time, not only at preview.
      authorizeLibraryBackupImport(owner, current)
      val previous = store.getFor(owner)
      val entries = current.entries
      val restorable = entries.map { entry ->
        when {
          // Entries that already have a page, a completed flag or a chapter id are kept as they
          // are. Only entries holding just a chapter URL are resolved through chooseBackupChapter.
          entry.resumeCompleted || entry.resumePageOneBased > 0 ||
            entry.resumeChapterId.isNotBlank() -> entry
          entry.resumeChapterUrl.isNotBlank() -> chooseBackupChapter(entry, activeChapters = entry.manga.chapters)
          else -> entry
        }
      }
      val cached = restorable.mapNotNull { entry ->
        if (entry.resumePageOneBased <= 0 ||
          (entry.resumeChapterId.isBlank() && entry.resumeChapterUrl.isBlank())
        ) {
          return@mapNotNull entry
        }
        val chapters = if (entry.manga.chapters.isNotEmpty()) entry.manga.chapters else
          LocalDownloads.chapters(context, owner, entry.manga.url).ifEmpty {
            store.catalogueTitle(entry.manga.url)?.chapters.orEmpty()
          }
        entry.withReaderPosition(entry.resumePageOneBased, entry.resumeCompleted, chapters)
      }
      // Chapter lists are chosen per URL in this order: the backup's own list, then the previous
      // library's list for the same URL, then the catalogue title, then empty. Either of the first
      // two is used only if it is non-empty and every chapter passes canReplaceLocalCatalogue.
      // With duplicate URLs, the last entry wins.
      val catalogue = restorable.associate { entry ->
        val title = entry.manga
        entry.manga.url to (title.chapters.takeIf { chapters ->
          chapters.isNotEmpty() &&
            chapters.all(ChapterReadPolicy::canReplaceLocalCatalogue)
        } ?: previous?.manga
          ?.takeIf { it.url == entry.manga.url }
          ?.chapters
          ?.takeIf { chapters ->
            chapters.isNotEmpty() &&
              chapters.all(ChapterReadPolicy::canReplaceLocalCatalogue)
          }
          ?: store.catalogueTitle(entry.manga.url)?.chapters
          ?: emptyList())
      }
      val portable = current.copy(entries = cached)
      backupRepository.importForUser(owner, portable, catalogue)
      if (store.eligibleResumeCommand(previous, owner) != null) {
        ResumeSynchronizationScheduler.enqueue(context, owner)
      }
      pendingBackup = null
      pendingBackupOwner = null
      setBackupFromPreviousDevice(false)
      setBackupRestorePreview(null)
      focusedEntryId = null
      tab = Tab.Library
      setNotice("Library backup restored locally. Use Sync now to exchange it with your own account.")
      refresh()
    }
  }

  fun importLocalArchive(uri: Uri, expectedOwner: String = accountId) {
    val owner = accountId
    if (owner != expectedOwner) return
    runBusy {
      // Parse the archive off the main thread.
      val imported = withContext(Dispatchers.IO) {
        importLocalArchive(
          context,
          uri,
          owner
        )
      }
      // A library entry is created only for a new title. If saving it fails, the staged chapter is
      // deleted and the error is rethrown. single() requires exactly one chapter.
      if (!imported.importedExistingManga) {
        runCatching {
          store.mutate(owner, imported.manga, notice = null) { booleanArrayOf(true) }
        }.onFailure {
          // Remove the staged chapter when the library entry could not be saved.
          LocalDownloads.delete(
            context,
            LocalDownload(
              accountId = owner,
              mangaUrl = imported.manga.url,
              mangaTitle = imported.manga.title,
              sourceId = imported.manga.sourceId,
              coverUrl = imported.manga.coverUrl,
              chapterId = imported.manga.chapters.single().id,
              chapterUrl = imported.manga.chapters.single().url,
              chapterName = imported.manga.title,
              totalPages = 1
            )
          )
          throw it
        }
      }
      focusedEntryId = imported.manga.id
      tab = Tab.Detail
      setNotice(
        if (imported.importedExistingManga) {
          "${imported.chapterName} downloaded to local storage."
        } else {
          "Archive imported. Follow ${imported.manga.title} when you want catalogue updates."
        }
      )
    }
  }

  fun createRecoveryCode() {
    // Owner, token and API base are captured before the busy task, so the request uses the session
    // active at the time of the call.
    val owner = accountId
    val authorization = token
    val base = apiBase
    if (account == null) {
      setNotice("Sign in to create a recovery code.")
      return
    }
    runBusy {
      val response = api.call(
        base,
        "/auth/recovery-code",
        "POST",
        JSONObject(),
        authorization
      )
      // The code is discarded if the account switched while the request ran.
      if (owner == accountId) setRecoveryCode(response.getString("recoveryCode"))
    }
  }

  fun clearRecoveryCode() = setRecoveryCode(null)

  fun recoverAccount(email: String, code: String, newPassword: String, onRecovered: () -> Unit = {}) {
    runBusy {
      api.call(
        apiBase,
        "/auth/recover",
        "POST",
        JSONObject()
          .put("email", email.trim())
          .put("recoveryCode", code.trim())
          .put("newPassword", newPassword)
      )
      setNotice("Password reset. Sign in with your new password, then create a new recovery code.")
      onRecovered()
    }
  }

  fun connectPersonalServer(config: PersonalServerConfig, onSaved: () -> Unit = {}) {
    // Capture the owner before the busy task starts.
    val owner = accountId
    runBusy {
      withContext(Dispatchers.IO) {
        personalStore.save(owner, config)
      }
      onSaved()
      refresh()
      browsePersonalServer(config.id)
      setNotice("Personal server connected. Downloaded chapters stay on this device.")
    }
  }

  fun removePersonalServer(id: String) {
    personalStore.remove(accountId, id)
    setPersonalTitles(emptyList())
    setSelectedPersonalServer(null)
    refresh()
    setNotice("Server connection removed. Downloaded chapters stay on this device.")
  }

}

package com.evtalio.reader

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The lateinit state holders must be assigned before any property backed by them is read.
 * Otherwise the read throws UninitializedPropertyAccessException.
 */
class MangaAppController(private val context: Context) {
    private var navTitle: MangaTitle? = null
    private var navChapterId: String? = null
    private var navNext: MangaChapter? = null
    private var navPrevious: MangaChapter? = null
    private var foregroundSession: AccountSessionSnapshot? = null
    lateinit var scope: CoroutineScope
    private lateinit var session: SecureSession
    private lateinit var connectivity: ConnectivityManager
    private lateinit var hasInternetState: MutableState<Boolean>
    var hasInternet: Boolean
        get() = hasInternetState.value
        private set(value) { hasInternetState.value = value }

    /** Requires the OS validation signal on the active network. */
    private fun connectionValidated(): Boolean {
        val current = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        // No active network, or no capabilities for it, counts as not validated.
        return current?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }

    internal val hasSavedSession: Boolean
        /** Returns only synchronous key-presence state. */
        get() = session.recordMarker() != null

    /**
     * Returns null unless owner and endpoint match the current account and API base. A cached
     * foreground session is reused only while it still matches and reports isCurrent; otherwise a
     * fresh one is captured.
     */
    internal suspend fun animeSession(owner: String, endpoint: String): AccountSessionSnapshot? {
        if (account?.id != owner || apiBase != endpoint) return null
        foregroundSession?.let { candidate ->
            if (candidate.user.id == owner
                && candidate.endpoint == endpoint
                && candidate.isCurrent
            ) {
                return candidate
            }
        }
        // Capture runs off the main thread, and a null capture returns null. The coroutine
        // suspends here, so the account or endpoint can change before it resumes.
        val captured = withContext(Dispatchers.IO) {
            AccountSessionSnapshot.capture(context, owner)
        } ?: return null

        // Discard a session captured while the account or API endpoint changed.
        return captured
            .takeIf {
                account?.id == owner
                    && apiBase == endpoint
                    && it.endpoint == endpoint
                    && it.isCurrent
            }
            ?.also { foregroundSession = it }
    }
    private lateinit var downloadRecoveryState: MutableState<DownloadRecoveryRequest?>
    private var downloadRecovery: DownloadRecoveryRequest?
        get() = downloadRecoveryState.value
        private set(value) { downloadRecoveryState.value = value }

    private lateinit var backwardLandingChapterIdState: MutableState<String?>
    private var backwardLandingChapterId: String?
        get() = backwardLandingChapterIdState.value
        private set(value) { backwardLandingChapterIdState.value = value }
    private lateinit var checkingLibraryUpdatesState: MutableState<Boolean>
    var checkingLibraryUpdates: Boolean
        get() = checkingLibraryUpdatesState.value
        private set(value) { checkingLibraryUpdatesState.value = value }

    private lateinit var accountState: MutableState<Account?>
    var account: Account?
        get() = accountState.value
        private set(value) { accountState.value = value }
    private lateinit var libraryState: MutableState<List<LibraryEntry>>
    var library: List<LibraryEntry>
        get() = libraryState.value
        private set(value) { libraryState.value = value }
    private lateinit var downloadsState: MutableState<List<DownloadRecord>>
    var downloads: List<DownloadRecord>
        get() = downloadsState.value
        private set(value) { downloadsState.value = value }
    private lateinit var downloadBatchesState: MutableState<List<DownloadBatch>>
    var downloadBatches: List<DownloadBatch>
        get() = downloadBatchesState.value
        private set(value) { downloadBatchesState.value = value }
    private lateinit var workingState: MutableState<Boolean>
    private var working: Boolean
        get() = workingState.value
        private set(value) { workingState.value = value }
    /**
     * The setter only touches the local working flag. Deletions and removals tracked in the shared
     * maps keep busy true even after working is set back to false.
     */
    var busy: Boolean
        get() = working || deletingDownloadOwners.containsKey(accountId)
            || removingAccounts.containsKey(accountId)
        private set(value) { working = value }
    internal val removingAccount: Boolean
        get() = removingAccounts.containsKey(accountId)
    private lateinit var accountRemovalConfirmationState: MutableState<String?>
    internal var accountRemovalConfirmation: String?
        get() = accountRemovalConfirmationState.value
        private set(value) { accountRemovalConfirmationState.value = value }
    private lateinit var noticeState: MutableState<String?>
    var notice: String?
        get() = noticeState.value
        private set(value) { noticeState.value = value }
    private lateinit var apiEndpointState: MutableState<String?>
    private var apiEndpoint: String?
        get() = apiEndpointState.value
        private set(value) { apiEndpointState.value = value }
    val apiBase: String?
        get() = apiEndpoint

    private lateinit var notificationSetupWantedState: MutableState<Boolean>
    var notificationSetupWanted: Boolean
        get() = notificationSetupWantedState.value
        private set(value) { notificationSetupWantedState.value = value }
    private lateinit var detectedState: MutableState<DetectedPage?>
    var detected: DetectedPage?
        get() = detectedState.value
        private set(value) { detectedState.value = value }
    private lateinit var activeTitleState: MutableState<MangaTitle?>
    var activeTitle: MangaTitle?
        get() = activeTitleState.value
        private set(value) { activeTitleState.value = value }
    private lateinit var activeChapterState: MutableState<MangaChapter?>
    var activeChapter: MangaChapter?
        get() = activeChapterState.value
        private set(value) { activeChapterState.value = value }
    private lateinit var readerPagesState: MutableState<List<String>>
    var readerPages: List<String>
        get() = readerPagesState.value
        private set(value) { readerPagesState.value = value }
    private lateinit var readerPageState: MutableState<Int>
    var readerPage: Int
        get() = readerPageState.value
        private set(value) { readerPageState.value = value }
    private lateinit var readerOffsetState: MutableState<Float>
    var readerOffset: Float
        get() = readerOffsetState.value
        private set(value) { readerOffsetState.value = value }
    private lateinit var prefsState: MutableState<ReaderPrefs?>
    var prefs: ReaderPrefs?
        get() = prefsState.value
        private set(value) { prefsState.value = value }
    private lateinit var browserUrlState: MutableState<String?>
    var browserUrl: String?
        get() = browserUrlState.value
        private set(value) { browserUrlState.value = value }
    private lateinit var browserNavigationUrlState: MutableState<String?>
    var browserNavigationUrl: String?
        get() = browserNavigationUrlState.value
        private set(value) { browserNavigationUrlState.value = value }
    private lateinit var observedBrowserPageState: MutableState<String?>
    private var observedBrowserPage: String?
        get() = observedBrowserPageState.value
        private set(value) { observedBrowserPageState.value = value }
    private lateinit var readerOpenState: MutableState<Boolean>
    var readerOpen: Boolean
        get() = readerOpenState.value
        private set(value) { readerOpenState.value = value }
    /**
     * With no signed-in account, "device" becomes the key for the shared deletion and removal
     * maps.
     */
    private val accountId: String
        get() = account?.id ?: "device"

    private fun readerNavigationCurrent(): Boolean {
        val title = activeTitle ?: return false
        var chapter = activeChapter ?: return false
        // Navigation is recomputed only when the title instance (compared by reference, not
        // equality) or the chapter id changes. A reloaded title object with identical content
        // still triggers a recompute.
        if (navTitle !== title || navChapterId != chapter.id) {
            navTitle = title
            navChapterId = chapter.id
            // The "mangahub" source takes its chapter list from ChapterListPolicy, with each
            // number replaced by its normalized form so the number match below compares like with
            // like.
            val mangahub = SourceCatalog.forUrl(title.url)?.id == "mangahub"
            val chapters = if (mangahub) {
                ChapterListPolicy.forTitle(title)
                    .map { it.copy(number = ChapterListPolicy.number(it)) }
            } else {
                title.chapters
            }
            if (mangahub) {
                // Match the active chapter by id, otherwise by its normalized
                // number when exactly one listed chapter carries it.
                val indexed = chapters.firstOrNull { it.id == chapter.id }
                // If no listed chapter shares the normalized number, or two or more do,
                // singleOrNull yields null and the active chapter is used unchanged.
                chapter = indexed ?: ChapterListPolicy.number(chapter).let { current ->
                    chapters.filter { it.number == current }.singleOrNull()
                } ?: chapter
            }
            navNext = ChapterNavigation.next(chapters, chapter)
            navPrevious = ChapterNavigation.previous(chapters, chapter)
        }
        return true
    }

    /**
     * Each call first refreshes the cached neighbours when the title or chapter has changed, and
     * returns null when no title or chapter is active.
     */
    private fun nextReaderChapter(): MangaChapter? {
        return if (readerNavigationCurrent()) navNext else null
    }

    private fun previousReaderChapter(): MangaChapter? {
        return if (readerNavigationCurrent()) navPrevious else null
    }

    /**
     * Advancing also requires loaded pages, so an empty reader never offers a next chapter.
     */
    val canAdvanceChapter: Boolean
        get() = readerOpen && !busy && readerPages.isNotEmpty() && nextReaderChapter() != null

    /** Whether a next chapter exists and is not locked. */
    internal val hasAccessibleNextChapter: Boolean
        get() = nextReaderChapter()?.locked == false

    val nextChapterLabel: String?
        get() = nextReaderChapter()?.title

    val canRetreatChapter: Boolean
        get() = readerOpen && !busy && readerPages.isNotEmpty() && previousReaderChapter() != null

    val previousChapterLabel: String?
        get() = previousReaderChapter()?.title

    val arrivedAtPreviousChapterEnd: Boolean
        get() = readerOpen && activeChapter?.id == backwardLandingChapterId

    companion object {
        /**
         * These maps live in the companion object, so every controller instance sees them. A
         * deletion or removal started by one instance makes busy true in another for the same
         * account id.
         */
        private val deletingDownloadOwners: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
        private val removingAccounts: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    }
}

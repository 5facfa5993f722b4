/*
 * Downloads a chapter's page images into a per-account, per-manga, per-chapter directory under
 * noBackupFilesDir, named by hashed keys, and keeps an atomically written manifest.json with
 * status, page URLs, SHA-256 hashes and local paths. download() takes the chapter's Mutex from a
 * process-wide map and runs downloadOnce(). On a qualifying 403 image error it reloads the
 * manifest through SourceEngine and tries once more. downloadOnce() validates the manifest, reuses
 * pages whose bytes still match recorded hashes, fetches the rest with retries, and commits each
 * new file through the shared storage budget before updating the manifest. removeChapter() and
 * inspect() take the same Mutex, while completedFiles() and readManifest() read the manifest
 * without it.
 */
package com.evtalio.reader.source

import android.content.Context
import android.util.AtomicFile
import com.evtalio.reader.ChapterDownloadHealth
import com.evtalio.reader.DownloadHealthPolicy
import com.evtalio.reader.DownloadPreferencePolicy
import com.evtalio.reader.DownloadPreferences
import com.evtalio.reader.DownloadRecord
import com.evtalio.reader.DownloadStorageBudget
import com.evtalio.reader.DownloadStorageLimitException
import com.evtalio.reader.SourceCatalog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Coroutine download engine. One Mutex per chapter directory lets only one
// downloader (or remover/inspector) work on a chapter at a time, and
// withContext(Dispatchers.IO) runs the blocking pipeline off the main thread.
// Progress counts verified page files recorded in the atomic manifest.
class DownloadEngine(context: Context) {
    /**
     * Files under noBackupFilesDir are excluded from Android auto backup; every chapter path is
     * built below this root by chapterDirectory.
     */
    private val root = File(context.noBackupFilesDir, "downloads")
    private val source = SourceEngine(context)
    private val preferences = DownloadPreferences(context)
    /**
     * The budget gets preference reads as functions rather than a snapshot value; the first engine
     * for a root creates it and later engines reuse that instance.
     */
    private val budget = budgets.getOrPut(root.canonicalPath) {
        DownloadStorageBudget({ preferences.read() }, preferences::imageBytesOnDevice)
    }
    /**
     * Each segment is key(), a 32-character hex prefix of SHA-256, so a raw ID such as "../x"
     * still becomes one fixed-length folder name.
     */
    fun chapterDirectory(accountId: String, mangaId: String, chapterId: String) =
        File(File(File(root, key(accountId)), key(mangaId)), key(chapterId))

    // pageFetcher replaces the network page fetch and skips the source policy
    // check; when null, pages download through SourceEngine.
    @Suppress("BlockingMethodInSuspendFunction")
    suspend fun download(
        accountId: String,
        mangaId: String,
        chapterId: String,
        manifest: JSONObject,
        pageFetcher: (suspend (String, String) -> ByteArray?)? = null,
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): List<String> = withContext(Dispatchers.IO) {
            val directory = chapterDirectory(accountId, mangaId, chapterId)
            // The lock map lives in the companion, so every engine in the process serializes on
            // the same Mutex for this directory path.
            val lock = locks.getOrPut(directory.absolutePath) { Mutex() }
            lock.withLock {
                // current starts as the caller's manifest and is replaced at most once; refreshed
                // guards that single swap, so a second 403 after a refresh propagates.
                var current = manifest
                var refreshed = false
                while (true) {
                    try {
                        return@withLock downloadOnce(
                            accountId, mangaId, chapterId, directory, current,
                            pageFetcher, onProgress,
                        )
                    } catch (error: SourceException) {
                        // One manifest refresh on the first HTTP 403 image failure;
                        // the refreshed manifest must pass acceptRefreshedManifest.
                        if (pageFetcher != null || refreshed ||
                            error.statusCode != 403 || !error.isImage
                        ) throw error

                        val chapterUrl = current.optString("chapterUrl").ifBlank {
                            current.optString("url")
                        }
                        // loadChapter runs while the chapter lock is held, so no other download,
                        // removal or inspection of this chapter can start during the refresh.
                        val freshManifest = source.loadChapter(chapterUrl)
                        if (!SourceParser.acceptRefreshedManifest(current, freshManifest)) {
                            throw SourceException(
                                "The chapter's page list changed. Open this chapter in Browse and detect it again before retrying.",
                                error,
                                error.statusCode,
                                error.requestUrl,
                                chapterUrl,
                                true,
                                "manifest_changed",
                            )
                        }
                        // Reparsing the serialized text gives a new object, so the caller's
                        // manifest is not mutated; mediaRefreshedAt holds epoch milliseconds.
                        current = JSONObject(freshManifest.toString())
                            .put("mediaRefreshedAt", System.currentTimeMillis())
                        refreshed = true
                    }
                }
                error("unreachable") // the loop returns or throws above
            }
        }

    // One download attempt; download() may run it again under the same
    // per-chapter Mutex.
    @Suppress("BlockingMethodInSuspendFunction")
    private suspend fun downloadOnce(
        accountId: String,
        mangaId: String,
        chapterId: String,
        directory: File,
        manifest: JSONObject,
        pageFetcher: (suspend (String, String) -> ByteArray?)?,
        onProgress: (Int, Int) -> Unit,
    ): List<String> {
            // Every check up to the mkdirs call runs before anything is written, so a rejected
            // manifest leaves an existing download and its manifest unchanged.
            require(
                accountId.isNotBlank() && mangaId.isNotBlank() && chapterId.isNotBlank(),
            ) { "The download has no account or chapter." }
            if (manifest.optBoolean("locked")) throw SourceException("This chapter is locked by its source.")
            val images = manifest.optJSONArray("imageUrls")
                ?: throw SourceException("No chapter pages were detected.")
            // Both 0 pages and 501 pages fail this range.
            if (images.length() !in 1..500) throw SourceException(
                "A chapter must contain 1–500 readable pages.",
            )
            val chapterUrl = manifest.optString("chapterUrl").ifBlank { manifest.optString("url") }
            if (SourceParser.safeUrl(chapterUrl, chapterUrl) == null) throw SourceException("This chapter has an unsupported address.")
            // Without a custom page fetcher, the source must allow native downloads.
            if (pageFetcher == null && !SourceCatalog.nativeAllowed(chapterUrl)) {
                throw SourceException(
                    SourceCatalog.forUrl(chapterUrl)?.reason ?: "Open this source in its official reader.",
                    failureKind = "source_policy",
                )
            }
            // Each entry goes through safeUrl with chapterUrl as its second argument; one null
            // result rejects the whole chapter rather than skipping that page.
            val urls = (0 until images.length()).map {
                SourceParser.safeUrl(images.optString(it), chapterUrl)
                    ?: throw SourceException("A page address is invalid.")
            }
            // Pages are stored by index, so repeats are refused: [a, b, a] gives 2 distinct URLs
            // against 3 entries.
            if (urls.distinct().size != urls.size) throw SourceException(
                "The chapter contains duplicate page references. Detect the page again.",
            )
            directory.mkdirs()
            if (!directory.isDirectory) throw SourceException("Could not create offline storage.")
            // Partial files are kept only for the exact same page-URL list;
            // otherwise the stale files are cleared first.
            val previous = readManifest(accountId, mangaId, chapterId)
            // Compares serialized JSON text, so the same URLs in another order count as a
            // different list and wipe the directory, including manifest.json.
            val sameList = previous?.optJSONArray("imageUrls")?.toString() == JSONArray(urls).toString()
            if (!sameList) directory.listFiles()?.forEach(File::deleteRecursively)
            // state copies the incoming manifest with the checked URLs and owner fields added;
            // hashes carry over only when sameList, so stale hashes cannot match pages of another
            // list.
            val state = JSONObject(manifest.toString()).put("imageUrls", JSONArray(urls))
                .put("status", "downloading").put("accountId", accountId)
                .put("mangaId", mangaId).put("chapterId", chapterId)
                .put("totalPages", urls.size)
                .put("hashes", if (sameList) previous?.optJSONArray("hashes") ?: JSONArray() else JSONArray())
            val output = mutableListOf<String>()
            var bytes = 0L
            try {
                // This first write marks the chapter downloading with 0 pages before any page is
                // checked, so completedFiles() returns nothing until this attempt completes.
                state.put("completedPages", 0)
                writeState(directory, state)
                urls.forEachIndexed { index, url ->
                    currentCoroutineContext().ensureActive()
                    // Files are named by zero-padded index, so page 7 becomes 0007.img and names
                    // sort in page order.
                    val file = File(directory, "%04d.img".format(index))
                    // A page already on disk is reused when it is a valid image that
                    // matches its recorded hash.
                    val resumedBytes = if (file.isFile && file.length() in 1..SourceEngine.MAX_IMAGE_BYTES)
                        file.readBytes() else null
                    // A missing hashes entry yields an empty string, which fails the non-empty
                    // test and forces a refetch.
                    val resumed = resumedBytes?.takeIf {
                        SourceEngine.validateImage(it) &&
                            state.optJSONArray("hashes")
                                ?.optString(index).orEmpty().isNotEmpty() &&
                                state.optJSONArray("hashes")?.optString(index) == digest(it)
                    }
                    val data = resumed ?: run {
                        // Checked before the budget probe, so a Wi-Fi policy failure is reported
                        // ahead of a storage-limit failure.
                        requireNetworkPreference()
                        // Stops before any fetch when the storage budget has no room left.
                        withStorageBudget(1L) { }
                        var fetched: ByteArray? = null
                        var lastError: Exception? = null
                        // Up to 3 attempts, waiting 1 s and then 2 s between them.
                        repeat(3) { attempt ->
                            if (fetched != null) return@repeat
                            try {
                                // The network preference can change between attempts.
                                requireNetworkPreference()
                                // A custom fetcher that returns null falls back to the network
                                // fetch through SourceEngine.
                                val page = pageFetcher?.invoke(url, chapterUrl)
                                    ?: source.fetchImage(url, chapterUrl)
                                // Only custom fetcher results are validated here; bytes from
                                // fetchImage are used as returned.
                                if (pageFetcher != null && !SourceEngine.validateImage(page)) {
                                    throw SourceException("The downloaded page is invalid or too large.")
                                }
                                fetched = page
                            } catch (error: CancellationException) {
                                throw error // cooperative cancellation is never a retryable failure
                            } catch (error: Exception) {
                                // Deterministic non-retryable failures and a local Wi-Fi policy failure
                                // terminate the chapter immediately.
                                if (error is SourceException &&
                                    (error.statusCode in setOf(401, 403, 404, 429) ||
                                        error.failureKind == "download_policy")
                                ) throw error
                                // A 404 or download_policy error stops on the first attempt, while
                                // an IOException is kept as lastError and retried, with no wait
                                // after the third try.
                                lastError = error
                                if (attempt < 2) delay((attempt + 1) * 1000L)
                            }
                        }
                        // When all three attempts fail, the last retryable error is rethrown; the
                        // generic message applies only if none was recorded.
                        fetched ?: throw lastError ?: SourceException("A chapter page could not be downloaded.")
                    }
                    // bytes counts both resumed and fetched pages, so the 104,857,600-byte cap
                    // covers the whole chapter and a breach ends with status partial.
                    if (bytes + data.size > MAX_CHAPTER_BYTES) {
                        throw SourceException("This chapter exceeds the 100 MB download limit.")
                    }
                    // Keep a 20 MB reserve of free device storage.
                    if (directory.usableSpace < data.size + 20_971_520L) {
                        // The reserve is 20 × 1,048,576 bytes; a 3 MB page therefore needs about
                        // 23 MB usable space.
                        throw SourceException("Not enough device storage. Free some space and retry.")
                    }
                    // Resumed pages are already on disk, so they skip both the budget commit and
                    // the rewrite.
                    if (resumed == null) {
                        withStorageBudget(data.size.toLong()) {
                            // Cancellation and the network preference are checked again inside the
                            // commit, just before the file is written.
                            currentCoroutineContext().ensureActive()
                            requireNetworkPreference()
                            atomicBytes(file, data)
                        }
                    }
                    bytes += data.size
                    // Resumed pages store the same hash again; fetched pages record a new one that
                    // later resumes compare against.
                    state.optJSONArray("hashes")?.put(index, digest(data))
                    output.add(file.absolutePath)
                    state.put("bytes", bytes).put("completedPages", output.size)
                    state.put("localFiles", JSONArray(output))
                    // The manifest is rewritten after every page, so a later resume can reuse each
                    // page whose hash reached this write.
                    writeState(directory, state)
                    onProgress(output.size, urls.size)
                }
                // Confirms every recorded path still names a file before the status becomes
                // complete.
                if (output.size != urls.size || !output.all { File(it).isFile }) {
                    throw SourceException("The chapter download is incomplete.")
                }
                state.put("status", "complete").put("completedAt", System.currentTimeMillis())
                    .remove("error")
                writeState(directory, state)
                return output.toList()
            } catch (error: CancellationException) {
                // Pages whose hashes were recorded can be reused on resume.
                state.put("status", "paused").put("error", "Paused. Retry to resume verified pages.")
                writeState(directory, state)
                throw error
            } catch (error: Exception) {
                // Any other failure, including a 403 that download() may retry, is saved as
                // partial with its message before propagating.
                state.put("status", "partial").put("error", error.message ?: "Download interrupted.")
                writeState(directory, state); throw error
            }
        }

    /**
     * Reads the preference and validated Wi-Fi state on each call; when the network is not allowed
     * it throws a SourceException with failureKind download_policy, which the retry loop treats as
     * final.
     */
    private fun requireNetworkPreference() {
        check(
            DownloadPreferencePolicy.networkAllowed(preferences.read(), preferences.validatedWifi()),
        ) {
            throw SourceException(
                "Wi-Fi-only downloads are enabled. Connect to validated Wi-Fi, then resume.",
                failureKind = "download_policy",
            )
        }
    }

    // Runs a commit under this root's shared storage budget; a limit breach
    // becomes a download-policy error.
    @Suppress("BlockingMethodInSuspendFunction")
    suspend fun <T> withStorageBudget(additionalBytes: Long, commit: suspend () -> T): T =
        try {
            // Only DownloadStorageLimitException is translated; other exceptions from commit pass
            // through unchanged.
            budget.commit(additionalBytes, commit)
        } catch (error: DownloadStorageLimitException) {
            throw SourceException(
                "Download storage limit reached. Increase the limit or remove downloaded chapters, then resume.",
                cause = error, failureKind = "download_policy",
            )
        }

    // Anything but a readable JSON object (deleted, corrupt, or never written)
    // yields null.
    fun readManifest(accountId: String, mangaId: String, chapterId: String): JSONObject? = runCatching {
        val file = File(chapterDirectory(accountId, mangaId, chapterId), "manifest.json")
        // Reading through AtomicFile sees the last finished atomicBytes write rather than a
        // half-written file.
        AtomicFile(file).openRead().use { stream -> JSONObject(stream.readBytes().toString(Charsets.UTF_8)) }
    }.getOrNull()

    // Deletes the chapter directory while holding its per-chapter lock; an
    // incomplete delete is reported as a failure.
    @Suppress("BlockingMethodInSuspendFunction")
    suspend fun removeChapter(accountId: String, mangaId: String, chapterId: String) = withContext(Dispatchers.IO) {
        val directory = chapterDirectory(accountId, mangaId, chapterId)
        locks.getOrPut(directory.absolutePath) { Mutex() }.withLock {
            // deleteRecursively also returns true when the directory is already absent, so
            // removing a chapter that was never downloaded succeeds.
            if (!directory.deleteRecursively()) {
                throw SourceException("The offline chapter could not be removed. Please try again.")
            }
        }
    }

    // Removes only one account's hashed download directory.
    internal fun clearOwner(accountId: String) {
        // Deletes every manga and chapter under this account; a missing account folder still
        // counts as success.
        check(File(root, key(accountId)).deleteRecursively()) {
            "Could not clear this profile's offline chapters."
        }
    }

    fun completedFiles(accountId: String, mangaId: String, chapterId: String): List<String> {
        // A missing or unreadable manifest means no completed download.
        val state = readManifest(accountId, mangaId, chapterId) ?: return emptyList()
        // Only complete counts; paused, partial and downloading chapters report no files even when
        // pages exist.
        if (state.optString("status") != "complete") return emptyList()
        val values = state.optJSONArray("localFiles") ?: return emptyList()
        val directory = chapterDirectory(accountId, mangaId, chapterId).canonicalFile
        val files = (0 until values.length()).map { File(values.getString(it)) }
        // The path count must equal totalPages, and each path must be an existing file directly
        // inside the canonical chapter directory; a path resolving elsewhere, as through "..",
        // empties the result.
        if (files.size != state.optInt("totalPages")) return emptyList()
        val unverified = files.any { !it.isFile || it.canonicalFile.parentFile != directory }
        return if (unverified) emptyList() else files.map(File::getAbsolutePath)
    }

    // Read-only health inspection of one downloaded chapter, under its
    // chapter lock so it never interleaves with a concurrent writer.
    @Suppress("BlockingMethodInSuspendFunction")
    suspend fun inspect(accountId: String, record: DownloadRecord): ChapterDownloadHealth =
        withContext(Dispatchers.IO) {
            val directory = chapterDirectory(accountId, record.mangaId, record.chapter.id)
            locks.getOrPut(directory.absolutePath) { Mutex() }.withLock {
                val manifest = readManifest(accountId, record.mangaId, record.chapter.id)
                // totalPages is used only within 1..500, defaulting to record.total when absent;
                // otherwise, for example with no manifest, record.total 12 and 10 local pages, the
                // fallback gives 12, clamped to 0..500.
                val declaredPages = manifest?.optInt("totalPages", record.total)
                    ?.takeIf { it in 1..500 }
                    ?: maxOf(record.total, record.localPages.size).coerceIn(0, 500)
                val hashes = manifest?.optJSONArray("hashes")
                val missing = mutableListOf<Int>()
                var verifiedBytes = 0L
                repeat(declaredPages) { index ->
                    // Stays cancellable during long scans.
                    currentCoroutineContext().ensureActive()
                    // Uses the record's stored path for this index when there is one, else the
                    // indexed file name inside directory.
                    val file = record.localPages.getOrNull(index)?.let(::File)
                        ?: File(directory, "%04d.img".format(index))
                    if (DownloadHealthPolicy.validPage(
                            file, directory, hashes?.optString(index),
                            SourceEngine::validateImage,
                        )
                    ) {
                        // Only pages that pass validPage add to bytes, so the reported size
                        // excludes damaged files.
                        verifiedBytes += file.length()
                    } else {
                        missing.add(index)
                    }
                }
                // A chapter with no declared pages is reported with page 0 missing.
                val corrupt = if (declaredPages == 0) listOf(0) else missing
                ChapterDownloadHealth(
                    downloadId = record.id,
                    title = record.chapter.title,
                    pages = declaredPages,
                    damagedPages = corrupt,
                    bytes = verifiedBytes,
                    repairable = !record.chapter.url.startsWith("evtalio-local:") &&
                        record.mangaId != "sample-pepper-carrot",
                )
            }
        }

    /**
     * manifest.json takes the same atomic write path as page files, so readers see either the old
     * state or the new one.
     */
    private fun writeState(directory: File, state: JSONObject) =
        atomicBytes(File(directory, "manifest.json"), state.toString().toByteArray())

    /**
     * finishWrite commits the new bytes and failWrite abandons them, so on IOException the
     * previous target contents stay in place.
     */
    private fun atomicBytes(target: File, data: ByteArray) {
            val atomic = AtomicFile(target)
            var stream: FileOutputStream? = null
            try {
                stream = atomic.startWrite()
                stream.write(data)
                atomic.finishWrite(stream)
            } catch (error: IOException) { atomic.failWrite(stream); throw error }
        }

    companion object {
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes, the limit for downloadOnce's running byte total.
         */
        const val MAX_CHAPTER_BYTES = 100L * 1024 * 1024
        /**
         * Shared by all engines in the process, so download, removal and inspection of one chapter
         * path exclude each other.
         */
        private val locks = ConcurrentHashMap<String, Mutex>()
        // Keyed by canonical root so every engine for the same root shares one budget.
        private val budgets = ConcurrentHashMap<String, DownloadStorageBudget>()
        /**
         * Lowercase hex of SHA-256; each of the 32 digest bytes becomes two characters, giving 64.
         */
        private fun digest(value: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }
        /**
         * take(32) keeps the first 32 of the 64 hex characters, the first 16 digest bytes.
         */
        private fun key(value: String) = digest(value.toByteArray()).take(32)
    }
}

/*
 * Imports a local CBZ or ZIP document into per-chapter download storage and describes the result
 * as a title, download records and manifests. The archive is first copied into a uniquely named
 * temporary no-backup directory while it is hashed, then its image entries are extracted there
 * under count, size and integrity limits. The pages are grouped into chapters and checked against
 * any chapter directories already on disk, and only then are new pages and manifests written
 * through the DownloadEngine storage budget. Chapter directories created here are deleted if any
 * later step fails, and the temporary directory is always removed.
 */
package com.evtalio.reader

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.AtomicFile
import com.evtalio.reader.source.DownloadEngine
import com.evtalio.reader.source.SourceEngine
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipFile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LocalArchiveManager(private val context: Context) {
    /**
     * Runs on the IO dispatcher and signals bad input or storage problems by throwing from require
     * or check, so callers should surface the exception message to the user.
     */
    suspend fun importArchive(
        uri: Uri,
        owner: String,
        displayName: String = ""
    ): ArchiveImportResult = withContext(Dispatchers.IO) {
        require(owner.isNotBlank()) { "Choose a library profile before importing." }
        require(uri.scheme in setOf("content", "file")) { "Choose a local CBZ or ZIP document." }
        // Falls back from the explicit name to the provider's display name, then to a default that
        // ends in .cbz so it still passes the extension check below.
        val fileName = (displayName.ifBlank { documentName(uri) }).ifBlank { "Imported manga.cbz" }
        // A name without a dot yields an empty extension and is rejected, while "Vol1.CBZ"
        // lowercases to "cbz" and is accepted.
        require(fileName.substringAfterLast('.', "").lowercase(Locale.ROOT) in setOf("zip", "cbz")) {
            "Choose a .cbz or .zip image archive."
        }
        // The random UUID keeps concurrent imports from sharing files, and mkdirs returning false
        // aborts before anything is copied.
        val workRoot = File(context.noBackupFilesDir, "archive-import-${UUID.randomUUID()}").apply {
            check(mkdirs()) { "Could not prepare archive import storage." }
        }
        // Only directories listed here are deleted on failure, so pre-existing chapter directories
        // are never removed by a failed import.
        val createdDirectories = mutableListOf<File>()
        return@withContext try {
            val archiveFile = File(workRoot, "source.zip")
            val sourceDigest = MessageDigest.getInstance("SHA-256")
            // The whole archive may be at most 512 MiB.
            context.contentResolver.openInputStream(uri)?.use { input ->
                archiveFile.outputStream().use { output ->
                    copyBounded(input, output, ArchiveImportPolicy.MAX_TOTAL_BYTES, sourceDigest)
                }
            } ?: error("The selected archive could not be opened.")
            // The title URL and title id come from the archive's bytes, not its name, so
            // re-importing the same content maps to the same chapter directories and can be
            // recognised as already complete.
            val sourceHash = sourceDigest.digest().hex()
            val title = fileName.substringBeforeLast('.').trim().take(500).ifBlank { "Imported manga" }
            val titleUrl = "evtalio-local://$sourceHash"
            val titleId = stableId(titleUrl)
            // Insertion order keeps pages in archive entry order, and keying by safe name enables
            // duplicate detection.
            val extractedPages = linkedMapOf<String, Page>()
            var totalBytes = 0L
            var entryCount = 0
            ZipFile(archiveFile).use { zip ->
                for (entry in zip.entries()) {
                    currentCoroutineContext().ensureActive()
                    // Counts every entry, including directories and non-image files, so the entry
                    // limit covers the whole archive.
                    entryCount++
                    require(entryCount <= ArchiveImportPolicy.MAX_ENTRIES) { "The archive contains more than 5,000 entries." }
                    val safeName = ArchiveImportPolicy.safeName(entry.name)
                    if (entry.isDirectory || !ArchiveImportPolicy.isImage(safeName)) continue
                    // Duplicates are judged after safeName, so two different raw entry names that
                    // map to the same safe name are also rejected.
                    require(safeName !in extractedPages) { "The archive contains duplicate image file names." }
                    require(extractedPages.size < ArchiveImportPolicy.MAX_IMAGES) { "The archive contains more than 1,000 images." }
                    // A size of -1 means the ZIP does not declare it, in which case only the
                    // bounded copy below enforces the limit.
                    require(entry.size < 0 || entry.size in 1..ArchiveImportPolicy.MAX_IMAGE_BYTES) { "An archive page is empty or exceeds 20 MB." }
                    // Temporary page files are named by extraction index, so safe names never
                    // become file paths.
                    val pageFile = File(workRoot, "page-${extractedPages.size}.img")
                    val digest = MessageDigest.getInstance("SHA-256")
                    val crc = CRC32()
                    // Each page is limited to 20 MiB and to what is left of the archive budget.
                    val copied = zip.getInputStream(entry).use { input ->
                        pageFile.outputStream().use { output ->
                            copyBounded(input, output, minOf(ArchiveImportPolicy.MAX_IMAGE_BYTES, ArchiveImportPolicy.MAX_TOTAL_BYTES - totalBytes), digest, crc)
                        }
                    }
                    totalBytes += copied
                    // Passes the page count including this page, because it is added to the map
                    // only after all checks pass.
                    ArchiveImportPolicy.checkSizes(extractedPages.size + 1, entryCount, copied, totalBytes)
                    // A CRC of -1 means none is recorded, otherwise the CRC32 computed during the
                    // copy must match it.
                    require(entry.crc < 0 || crc.value == entry.crc) { "An archive page failed its integrity check." }
                    // Reads the whole page into memory, which the per-page byte limit keeps
                    // bounded.
                    require(SourceEngine.validateImage(pageFile.readBytes())) {
                        "An archive page is not a supported JPEG, PNG, WebP or GIF image."
                    }
                    extractedPages[safeName] = Page(safeName, pageFile, digest.digest().hex(), copied)
                }
            }
            require(extractedPages.isNotEmpty()) { "No supported JPEG, PNG, WebP or GIF pages were found in this archive." }
            val engine = DownloadEngine(context)
            // Receives the safe names in archive order plus whether the document is a .cbz, and
            // returns pairs of chapter title and page names.
            val chapterGroups = ArchiveImportPolicy.chapterGroups(
                extractedPages.keys.toList(),
                fileName.endsWith(".cbz", ignoreCase = true)
            )
            val chapters = chapterGroups.mapIndexed { index, (chapterTitle, _) ->
                val chapterUrl = "$titleUrl/chapter/${index + 1}"
                MangaChapter(
                    id = stableId(chapterUrl),
                    title = chapterTitle,
                    url = chapterUrl,
                    number = Regex("""\d+(?:\.\d+)?""").find(chapterTitle)?.value?.toDoubleOrNull()
                        ?.takeIf(Double::isFinite) ?: (index + 1).toDouble()
                )
            }
            val prepared = chapterGroups.mapIndexed { index, (_, names) ->
                val chapter = chapters[index]
                val chapterDirectory = engine.chapterDirectory(owner, titleId, chapter.id)
                // getValue throws if a grouped name is not an extracted page.
                val chapterPages = names.map(extractedPages::getValue)
                val existingManifest = engine.readManifest(owner, titleId, chapter.id)
                // An existing chapter is reused only if its manifest and files match these pages exactly.
                val existingComplete = chapterDirectory.exists() &&
                    existingManifest?.optString("status") == "complete" &&
                    existingManifest.optJSONArray("hashes")?.strings() == chapterPages.map(Page::hash) &&
                    engine.completedFiles(owner, titleId, chapter.id).let { files ->
                        files.size == chapterPages.size && files.indices.all { fileHash(File(files[it])) == chapterPages[it].hash }
                    }
                // A differing directory aborts the import without touching it, because it was
                // never added to createdDirectories.
                if (chapterDirectory.exists() && !existingComplete) {
                    throw IllegalArgumentException(
                        "Existing imported files are incomplete or differ. " +
                            "Remove that chapter in Downloads before importing it again."
                    )
                }
                ChapterFiles(chapter, chapterPages, chapterDirectory, existingComplete)
            }
            // Only pages of chapters that are not reused count toward the space check and storage
            // budget.
            val newBytes = prepared.filterNot(ChapterFiles::reused).sumOf { it.pages.sumOf(Page::bytes) }
            // The 20 MiB reserve matches the margin copyBounded keeps while copying.
            require(context.noBackupFilesDir.usableSpace >= newBytes + 20_971_520L) {
                "Not enough device storage to import this archive."
            }
            val records = mutableListOf<DownloadRecord>()
            val manifests = linkedMapOf<String, JSONObject>()
            engine.withStorageBudget(newBytes) {
                prepared.forEach { files ->
                    currentCoroutineContext().ensureActive()
                    if (!files.reused) {
                        // Directories for chapters that are not reused cannot already exist here,
                        // because an existing directory either proved complete or aborted the
                        // import above, so mkdirs must create it.
                        check(files.directory.mkdirs()) { "Could not create imported chapter storage." }
                        createdDirectories += files.directory
                    }
                    // Page files use four-digit zero-padded indexes, so index 7 becomes 0007.img.
                    val localFiles = files.pages.indices.map { index -> File(files.directory, "%04d.img".format(index)) }
                    localFiles.forEachIndexed { index, destination ->
                        if (!files.reused) {
                            destination.atomicWrite { output -> files.pages[index].file.inputStream().use { it.copyTo(output) } }
                        }
                    }
                    val localPages = localFiles.map(File::getAbsolutePath)
                    // The manifest is built for every chapter so the result describes reused
                    // chapters too.
                    val manifest = JSONObject()
                        .put("url", titleUrl)
                        .put("chapterUrl", files.chapter.url)
                        .put("source", "Local archive")
                        .put("title", title)
                        .put("chapterTitle", files.chapter.title)
                        .put("chapterNumber", files.chapter.number)
                        .put("mangaId", titleId)
                        .put("chapterId", files.chapter.id)
                        .put("accountId", owner)
                        .put("status", "complete")
                        .put("totalPages", localPages.size)
                        .put("completedPages", localPages.size)
                        .put("localFiles", JSONArray(localPages))
                        .put("hashes", JSONArray(files.pages.map(Page::hash)))
                        .put("bytes", files.pages.sumOf(Page::bytes))
                        .put("completedAt", System.currentTimeMillis())
                        .put("imported", true)
                    // Reused chapters keep their manifest on disk, and the fresh manifest is only
                    // returned.
                    if (!files.reused) {
                        File(files.directory, "manifest.json").atomicWrite {
                            it.write(manifest.toString().toByteArray(Charsets.UTF_8))
                        }
                    }
                    val record = DownloadRecord(
                        id = stableId("$titleId:${files.chapter.id}"),
                        mangaId = titleId,
                        mangaTitle = title,
                        chapter = files.chapter,
                        state = "complete",
                        progress = localPages.size,
                        total = localPages.size,
                        localPages = localPages
                    )
                    records += record
                    // Manifests are keyed by record id so callers can pair each record with its
                    // manifest.
                    manifests[record.id] = manifest
                }
            }
            // The cover path is the first local page of the first chapter, or an empty string if
            // there is none.
            val mangaTitle = MangaTitle(
                titleId,
                title,
                titleUrl,
                "Local archive",
                records.firstOrNull()?.localPages?.firstOrNull().orEmpty(),
                chapters
            )
            ArchiveImportResult(mangaTitle, records, manifests)
        } catch (error: Throwable) {
            createdDirectories.forEach(File::deleteRecursively)
            throw error
        } finally {
            // Removes the copied archive and every extracted temporary page on both success and
            // failure.
            workRoot.deleteRecursively()
        }
    }

    /**
     * Any query failure, an empty cursor or a null name all yield an empty string, which triggers
     * the caller's default name.
     */
    private fun documentName(uri: Uri): String = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else "" }
            .orEmpty()
    }.getOrDefault("")

    /**
     * Streams in 32 KiB chunks and returns the number of bytes copied, updating the digest and the
     * optional CRC only with bytes actually written. The limit is checked before each write, so a
     * chunk that would push a 20 MiB page past its limit throws without being written, and the
     * partial file is left in the temporary directory for cleanup.
     */
    private suspend fun copyBounded(
        input: InputStream,
        output: FileOutputStream,
        limit: Long,
        digest: MessageDigest,
        crc: CRC32? = null
    ): Long {
        val buffer = ByteArray(32 * 1024)
        var total = 0L
        while (true) {
            coroutineContext.ensureActive()
            val read = input.read(buffer)
            if (read < 0) return total
            total += read
            require(total <= limit) { "The selected archive exceeds its safe import size limit." }
            // Keep at least 20 MiB of free space beyond the chunk being written.
            require(context.noBackupFilesDir.usableSpace >= read + 20_971_520L) {
                "Not enough device storage to finish importing this archive."
            }
            output.write(buffer, 0, read)
            digest.update(buffer, 0, read)
            crc?.update(buffer, 0, read)
        }
    }

    /**
     * Hashes the file in 32 KiB chunks and returns the same lowercase hex form as the hashes
     * stored in manifests, so the two can be compared directly.
     */
    private fun fileHash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().hex()
    }

    /**
     * Formats each byte as two lowercase hex digits, so a SHA-256 digest becomes 64 characters and
     * a byte of -1 becomes "ff".
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
    /**
     * AtomicFile writes to a side file and replaces the target only in finishWrite, so a failing
     * block leaves any earlier file content in place.
     */
    private fun File.atomicWrite(block: (FileOutputStream) -> Unit) {
        val atomic = AtomicFile(this)
        var stream: FileOutputStream? = null
        try {
            stream = atomic.startWrite()
            block(stream)
            atomic.finishWrite(stream)
        } catch (error: Throwable) {
            atomic.failWrite(stream)
            throw error
        }
    }

    /**
     * Holds the safe entry name, the temporary extracted file, its SHA-256 hex and its copied byte
     * count.
     */
    private data class Page(val name: String, val file: File, val hash: String, val bytes: Long)
    /**
     * When reused is true the chapter directory already matched these pages, and no files are
     * written for it.
     */
    private data class ChapterFiles(
        val chapter: MangaChapter,
        val pages: List<Page>,
        val directory: File,
        val reused: Boolean
    )
}

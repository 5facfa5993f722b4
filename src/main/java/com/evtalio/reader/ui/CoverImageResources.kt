/*
 * Loads cover bitmaps for requests. It tries a bitmap cache first, then cached encoded bytes, and
 * finally fetches bytes from an offline store, a local file or asset, or the network through
 * SourceEngine. Concurrent loads for the same request, or for the same source, are routed through
 * SharedCoverLoads, and a two-permit semaphore bounds how many loads run past the first cache
 * check at once. Fetched bytes are decoded to validate them before anything is cached, and the
 * bitmap from that validation is stored directly so the caller does not decode twice. Atomic
 * counters track hits, reads, decode and prepare timings, and snapshot and snapshotJson report
 * them.
 */
package com.evtalio.reader.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper

import com.evtalio.reader.CoverImageDecoder
import com.evtalio.reader.CoverImagePolicy
import com.evtalio.reader.OfflineMangaCovers
import com.evtalio.reader.source.SourceEngine

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import org.json.JSONObject

/**
 * Caches cover bitmaps and encoded cover bytes under separate byte budgets and deduplicates concurrent loads.
 */
object CoverImageResources {
    /**
     * Both cache budgets are derived from this runtime maximum through CoverImagePolicy.
     */
    private val heap = Runtime.getRuntime().maxMemory()
    /**
     * Keyed by the whole request, which carries both a source and a decode target, and weighed by
     * each bitmap's allocation size.
     */
    private val bitmaps = CoverLoadCache<CoverRequest, Bitmap>(
        maximumBytes = CoverImagePolicy.bitmapBudget(heap).toLong(),
        maximumEntries = 256,
    ) { value -> value.allocationByteCount.toLong() }
    /**
     * Keyed by source alone, so one set of downloaded bytes can serve every target decoded from
     * it; each entry is weighed by its array length.
     */
    private val encoded = CoverLoadCache<CoverSource, ByteArray>(
        maximumBytes = CoverImagePolicy.encodedBudget(heap).toLong(),
        maximumEntries = 256,
    ) { value -> value.size.toLong() }
    // App-lifetime scope shared by the deduplicated loads.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Bitmap loads are shared per request, and byte loads per source. Both run on the same
     * app-lifetime scope.
     */
    private val loads = SharedCoverLoads<CoverRequest, Bitmap>(scope)
    private val sources = SharedCoverLoads<CoverSource, ByteArray>(scope)
    /**
     * A caller waiting here holds no permit yet, so the bitmap cache is checked again once a
     * permit is acquired.
     */
    private val permits = Semaphore(2)
    /**
     * These counters only grow, and are read only by snapshot.
     */
    private val memoryHits = AtomicLong()
    private val encodedHits = AtomicLong()
    private val sourceReads = AtomicLong()
    private val decodes = AtomicLong()
    private val decodeNanos = AtomicLong()
    private val mainThreadDecodes = AtomicLong()
    private val preparedBitmaps = AtomicLong()
    private val prepareNanos = AtomicLong()
    private val prepareFailures = AtomicLong()

    data class Snapshot(
        val bitmapBytes: Long,
        val bitmapEntries: Int,
        val encodedBytes: Long,
        val encodedEntries: Int,
        val memoryHits: Long,
        val encodedHits: Long,
        val sourceReads: Long,
        val decodes: Long,
        val decodeNanos: Long,
        val inFlight: Int,
        val mainThreadDecodes: Long,
        val preparedBitmaps: Long,
        val prepareNanos: Long,
        val prepareFailures: Long,
    )

    /**
     * Unlike load, this lookup does not suspend and does not count a memory hit.
     */
    fun cached(request: CoverRequest): Bitmap? = bitmaps[request]

    suspend fun load(context: Context, request: CoverRequest): Bitmap {
        bitmaps[request]?.let {
            memoryHits.incrementAndGet()
            return it
        }
        return loads.load(request) {
            // Re-check the cache after acquiring a permit; another load may have filled it meanwhile.
            permits.withPermit {
                bitmaps[request]?.let {
                    memoryHits.incrementAndGet()
                    return@withPermit it
                }
                // Bytes come from the encoded cache if present. Otherwise a shared per-source load
                // re-checks that cache and then calls fetch, so concurrent requests for different
                // targets of one source trigger only one fetch.
                val bytes = encoded[request.source]?.also { encodedHits.incrementAndGet() }
                    ?: sources.load(request.source) {
                        encoded[request.source]?.also { encodedHits.incrementAndGet() }
                            ?: fetch(context, request)
                    }
                // When fetch supplied the bytes, it already put its validation bitmap under this
                // request, so this lookup finds it and no second decode runs. A decode here
                // happens when the bytes came from the encoded cache.
                bitmaps[request] ?: decode(bytes, request.target).also { bitmap ->
                    try {
                        // If the coroutine was cancelled during decoding, the fresh bitmap is
                        // recycled and rethrown instead of cached.
                        currentCoroutineContext().ensureActive()
                    } catch (error: Throwable) {
                        bitmap.recycle()
                        throw error
                    }
                    bitmaps.put(request, bitmap)
                }
            }
        }
    }

    /**
     * Only url, referer and offlineKey are compared, so entries that differ in generation, online
     * flag or downloaded page are dropped too.
     */
    fun invalidate(source: CoverSource) {
        fun matches(other: CoverSource): Boolean =
            other.url == source.url &&
                other.referer == source.referer &&
                other.offlineKey == source.offlineKey
        encoded.removeWhere(::matches)
        bitmaps.removeWhere { matches(it.source) }
    }

    // Only bytes that decoded successfully are cached or saved offline.
    private suspend fun fetch(context: Context, request: CoverRequest): ByteArray {
        // Counted once per call, whichever branch ends up supplying the bytes.
        sourceReads.incrementAndGet()
        // Holds the bitmap from the latest successful validation decode. It is owned here until it
        // is put in the bitmap cache.
        var decodedWitness: Bitmap? = null
        val source = request.source
        // The offline store is consulted only when the source has an offlineKey; saved is null
        // otherwise.
        val offline = source.offlineKey?.let { OfflineMangaCovers(context) }
        val saved = source.offlineKey?.let { offlineKey ->
            offline?.read(offlineKey, source.url)
        }
        var fetchFailure: Exception? = null
        // Decodes the bytes to validate them and keeps the newest bitmap for caching.
        fun ByteArray.decoded(): ByteArray {
            val candidate = decode(this, request.target)
            decodedWitness?.recycle()
            decodedWitness = candidate
            return this
        }
        // A decode IOException on the saved copy yields null so the fallback chain continues;
        // other exceptions propagate.
        fun savedCover(): ByteArray? = if (saved != null) {
            try {
                saved.bytes.decoded()
            } catch (_: IOException) {
                null
            }
        } else {
            null
        }
        var published = false
        try {
            val fetched = run {
                // Order of attempts: the saved copy first, but only when it matches the url and
                // generation is 0. Then the url, then the saved copy again regardless of its url,
                // then the downloaded page. For example, with generation 1 the network is tried
                // first, and if it fails the saved copy is used and the failure is dropped.
                if (saved?.matchesUrl == true && source.generation == 0) {
                    savedCover()
                } else {
                    null
                }
                    ?: if (source.url.isBlank()) {
                        null
                    } else {
                        try {
                            when {
                                source.url.startsWith("/") -> File(source.url)
                                    .inputStream().use { input ->
                                        input.bounded().decoded()
                                    }
                                source.url.startsWith("file://") ->
                                    File(Uri.parse(source.url).path ?: throw IOException("The cover path is invalid."))
                                        .inputStream().use { input ->
                                            input.bounded().decoded()
                                        }
                                source.url.startsWith("asset://") ->
                                    context.assets.open(source.url.removePrefix("asset://")).use { input ->
                                        input.bounded().decoded()
                                    }
                                // A remote url is fetched only when the source is online;
                                // otherwise this branch yields null and the fallbacks are tried.
                                !source.online -> null
                                else -> {
                                    val result = SourceEngine(context).fetchCoverImage(
                                        source.url,
                                        source.referer,
                                    ) { validated -> validated.decoded() }
                                    // Checked before the offline save, so a cancelled fetch writes
                                    // nothing to disk.
                                    currentCoroutineContext().ensureActive()
                                    if (offline != null && source.offlineKey != null) {
                                        try {
                                            // The saved copy may be shrunk by persistentBytes,
                                            // while the caches still receive the unshrunk bytes.
                                            offline.save(
                                                source.offlineKey,
                                                source.url,
                                                persistentBytes(result.first),
                                            )
                                        } catch (_: IOException) {
                                            // A failed save leaves the fetched cover usable.
                                        } catch (_: IllegalStateException) {
                                            // A failed save leaves the fetched cover usable.
                                        } catch (_: OutOfMemoryError) {
                                            // A failed save leaves the fetched cover usable.
                                        }
                                    }
                                    result.first
                                }
                            }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            fetchFailure = error
                            null
                        }
                    }
                    ?: savedCover()
                    ?: source.downloadedPage
                        ?.let { path ->
                            File(path).inputStream().use { input ->
                                input.bounded().decoded()
                            }
                        }
            }
                ?: throw (fetchFailure ?: IOException("The cover is not available offline."))
            // Cancellation at this point sends control to the catch, which recycles the witness
            // and caches nothing.
            currentCoroutineContext().ensureActive()
            // Set before the puts, so that the catch never recycles a bitmap the cache may already
            // hold.
            published = true
            // The validation bitmap is cached under this request, which lets load's following
            // lookup skip decoding.
            bitmaps.put(request, decodedWitness!!)
            encoded.put(source, fetched)
            return fetched
        } catch (error: Throwable) {
            // The decoded bitmap is only kept once it has been handed to the cache.
            if (!published) decodedWitness?.recycle()
            throw error
        }
    }

    /**
     * Decode time is added even when decoding throws, but decodes counts only successes. On the
     * main thread, prepareToDraw is skipped and only mainThreadDecodes is bumped.
     */
    private fun decode(bytes: ByteArray, target: CoverImagePolicy.Target): Bitmap {
        val mainThread = Looper.myLooper() == Looper.getMainLooper()
        if (mainThread) mainThreadDecodes.incrementAndGet()
        val started = System.nanoTime()
        val bitmap = try {
            CoverImageDecoder.decode(bytes, target).also { decodes.incrementAndGet() }
        } finally {
            decodeNanos.addAndGet(System.nanoTime() - started)
        }
        if (!mainThread) {
            val prepareStarted = System.nanoTime()
            try {
                bitmap.prepareToDraw()
                preparedBitmaps.incrementAndGet()
            } catch (_: RuntimeException) {
                prepareFailures.incrementAndGet()
            } catch (_: OutOfMemoryError) {
                prepareFailures.incrementAndGet()
            } finally {
                prepareNanos.addAndGet(System.nanoTime() - prepareStarted)
            }
        }
        return bitmap
    }

    // Covers above 512 KiB are redecoded at a bounded size and stored as JPEG; smaller covers are kept as they are.
    private fun persistentBytes(bytes: ByteArray): ByteArray {
        // For example, a 600 KiB cover is redecoded for a 576 by 768 target and recompressed as
        // JPEG at quality 85. The temporary bitmap is recycled even if compression throws.
        if (bytes.size <= OfflineMangaCovers.maxImageBytes) return bytes
        val bitmap = CoverImageDecoder.decode(bytes, CoverImagePolicy.Target(576, 768))
        return try {
            ByteArrayOutputStream().also { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
            }.toByteArray()
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Reads 16 KiB chunks and accepts at most 20 MiB in total.
     */
    private fun InputStream.bounded(): ByteArray {
        val limit = 20 * 1024 * 1024L
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = read(buffer)
            when {
                read < 0 -> break
                // Comparing against limit minus read avoids overflow and allows exactly the limit.
                // For example, holding 20 MiB minus 10 KiB, a 16 KiB read throws; holding 20 MiB
                // minus 16 KiB, the same read is written.
                output.size() > limit - read ->
                    throw IOException("The cover exceeds its memory limit.")
                else -> output.write(buffer, 0, read)
            }
        }
        return output.toByteArray()
    }

    /**
     * Each cache snapshot is a pair of bytes and entries. The counters are read one at a time, so
     * the values are not from a single instant. inFlight counts only shared bitmap loads, not byte
     * loads.
     */
    fun snapshot(): Snapshot {
        val bitmapStats = bitmaps.snapshot()
        val encodedStats = encoded.snapshot()
        return Snapshot(
            bitmapBytes = bitmapStats.first,
            bitmapEntries = bitmapStats.second,
            encodedBytes = encodedStats.first,
            encodedEntries = encodedStats.second,
            memoryHits = memoryHits.get(),
            encodedHits = encodedHits.get(),
            sourceReads = sourceReads.get(),
            decodes = decodes.get(),
            decodeNanos = decodeNanos.get(),
            inFlight = loads.size(),
            mainThreadDecodes = mainThreadDecodes.get(),
            preparedBitmaps = preparedBitmaps.get(),
            prepareNanos = prepareNanos.get(),
            prepareFailures = prepareFailures.get(),
        )
    }

    /**
     * Uses the same keys as the Snapshot property names, for logging or export.
     */
    fun snapshotJson(): JSONObject {
        val stats = snapshot()
        return JSONObject()
            .put("bitmapBytes", stats.bitmapBytes)
            .put("bitmapEntries", stats.bitmapEntries)
            .put("encodedBytes", stats.encodedBytes)
            .put("encodedEntries", stats.encodedEntries)
            .put("memoryHits", stats.memoryHits)
            .put("encodedHits", stats.encodedHits)
            .put("sourceReads", stats.sourceReads)
            .put("decodes", stats.decodes)
            .put("decodeNanos", stats.decodeNanos)
            .put("inFlight", stats.inFlight)
            .put("mainThreadDecodes", stats.mainThreadDecodes)
            .put("preparedBitmaps", stats.preparedBitmaps)
            .put("prepareNanos", stats.prepareNanos)
            .put("prepareFailures", stats.prepareFailures)
    }
}

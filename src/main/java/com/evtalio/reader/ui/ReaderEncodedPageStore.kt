/*
 * Caches encoded page bytes per URL and generation, shares one load among concurrent readers of a
 * page, and bounds memory by both byte total and entry count. A load either returns an in-memory
 * page, joins a running transfer for the same key, or starts a lazy async transfer. That transfer
 * reads http(s) URLs from the chapter file when one exists, or else calls the loader, with at most
 * maximumConcurrentLoads running at once. All maps and counters are guarded by gate, and the epoch
 * in each Generation keeps results from a replaced generation out of the cache. close clears this
 * state and cancels the scope, whose completion then closes the chapter file.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.ChapterImagePolicy
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class ReaderEncodedPageStore(
    private val maximumBytes: Int,
    private val maximumEntries: Int = 4,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    maximumConcurrentLoads: Int = 2,
    private val chapterFile: ReaderChapterPageFiles? = null,
    private val loader: suspend (url: String) -> ByteArray,
) : AutoCloseable {
    private data class Key(val url: String, val generation: Int)
    /**
     * The epoch comes from sequence each time a URL's generation changes, so returning to an
     * earlier value gets a new epoch: generations 1, 2, 1 give three distinct epochs.
     */
    private data class Generation(val value: Int, val epoch: Long)

    /**
     * readers counts callers awaiting job; when the last one leaves before the job completes, the
     * job is cancelled.
     */
    private class Transfer(
        val job: Deferred<ReaderEncodedPage>,
        val epoch: Long,
        var readers: Int = 0,
    )

    private val gate = Any()
    /**
     * Stamped on every page created here, so isCurrent can reject pages made by another store.
     */
    private val owner = Any()
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)
    private val permits = Semaphore(maximumConcurrentLoads)
    /**
     * Access order puts the least recently used entry first, which is the one eviction removes.
     */
    private val cached = LinkedHashMap<Key, ReaderEncodedPage>(4, .75f, true)
    private val transfers = LinkedHashMap<Key, Transfer>()
    private val generations = LinkedHashMap<String, Generation>()
    private var byteCount = 0
    private var sequence = 0L
    private var closed = false

    init {
        require(maximumBytes > 0 && maximumEntries > 0 && maximumConcurrentLoads in 1..2)
        // The chapter file is released once the store's scope has finished.
        scope.coroutineContext.job.invokeOnCompletion { chapterFile?.close() }
    }

    val cachedByteCount: Int get() = synchronized(gate) { byteCount }
    val cachedEntryCount: Int get() = synchronized(gate) { cached.size }

    fun retainedOnDisk(url: String, generation: Int): Boolean = synchronized(gate) {
        val current = generations[url]
        !closed && current?.value == generation && chapterFile?.contains(url, current.epoch) == true
    }

    suspend fun load(url: String, generation: Int, retainInMemory: Boolean = true): ReaderEncodedPage {
        coroutineContext.ensureActive()
        require(generation >= 0)
        val key = Key(url, generation)
        val transfer = synchronized(gate) {
            if (closed) throw CancellationException("The reader session is closed.")
            // A new generation for a URL drops every page cached for its older generations.
            val current = generations[url]?.takeIf { it.value == generation } ?: run {
                Generation(generation, ++sequence).also {
                    generations[url] = it
                    cached.keys.filter { cachedKey -> cachedKey.url == url }.forEach { staleKey ->
                        byteCount -= cached.remove(staleKey)!!.bytes.size
                    }
                }
            }
            // This return leaves load itself, and the lookup also moves the entry to most recently
            // used.
            cached[key]?.let { return it }

            // Readers of the same page share one running transfer.
            transfers[key]?.takeIf { it.epoch == current.epoch && !it.job.isCompleted && !it.job.isCancelled }?.also {
                it.readers++
            } ?: run {
                // The coroutine's finally block needs its own Transfer; LAZY start ensures created
                // is assigned before the body runs.
                lateinit var created: Transfer
                val job = scope.async(start = CoroutineStart.LAZY) {
                    try {
                        val file = chapterFile?.takeIf { url.startsWith("https://") || url.startsWith("http://") }
                        val page = permits.withPermit {
                            // A null read from the chapter file falls back to the loader.
                            file?.read(url, current.epoch, owner) ?: run {
                                val bytes = loader(url)
                                if (bytes.isEmpty() || bytes.size > ChapterImagePolicy.MAX_ENCODED_BYTES) {
                                    throw IOException("The page is empty or exceeds the 20 MB limit.")
                                }
                                ensureActive()
                                synchronized(gate) {
                                    ReaderEncodedPage(bytes, ++sequence, current.epoch, owner)
                                }.also { file?.save(url, it) }
                            }
                        }
                        ensureActive()
                        synchronized(gate) {
                            // The page is cached only if its Generation still holds,
                            // retainInMemory is set or the file cannot preload, and it fits within
                            // maximumBytes; in every case it is still returned.
                            if (!closed && generations[url] == current && (retainInMemory || file?.canPreload != true) &&
                                page.bytes.size <= maximumBytes) {
                                cached.put(key, page)?.also { byteCount -= it.bytes.size }
                                byteCount += page.bytes.size
                                // Example: maximumBytes 100 holding 40 and 40, adding 30 gives
                                // 110, so the oldest 40 goes and 70 remain. The new page is newest
                                // and fits alone, so it is never evicted here.
                                while (byteCount > maximumBytes || cached.size > maximumEntries) {
                                    val oldest = cached.iterator().next()
                                    byteCount -= oldest.value.bytes.size
                                    cached.remove(oldest.key)
                                }
                            }
                        }
                        page
                    } finally {
                        // The identity check keeps a newer transfer for the same key from being
                        // removed.
                        synchronized(gate) { if (transfers[key] === created) transfers.remove(key) }
                    }
                }
                created = Transfer(job, current.epoch, 1)
                transfers[key] = created
                created
            }
        }
        // Needed because the job is LAZY; readers that join call it again on an already started
        // job.
        transfer.job.start()
        return try {
            transfer.job.await()
        } finally {
            // Runs on success, failure or cancellation of the waiting caller.
            synchronized(gate) {
                transfer.readers--
                if (transfer.readers == 0 && !transfer.job.isCompleted) {
                    if (transfers[key] === transfer) transfers.remove(key)
                    transfer.job.cancel()
                }
            }
        }
    }

    /**
     * With a page, it also has to come from this store and the current epoch.
     */
    fun isCurrent(url: String, generation: Int, page: ReaderEncodedPage? = null): Boolean = synchronized(gate) {
        val current = generations[url]
        !closed && current?.value == generation &&
            (page == null || page.owner === owner && current.epoch == page.epoch)
    }

    override fun close() {
        synchronized(gate) {
            closed = true
            cached.clear()
            byteCount = 0
            generations.clear()
            transfers.clear()
        }
        // Cancelling the scope stops every transfer; its completion runs the handler set in init.
        scope.cancel()
    }
}

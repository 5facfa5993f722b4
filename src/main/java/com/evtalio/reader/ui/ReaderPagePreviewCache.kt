/*
 * Keeps up to maximumEntries values keyed by version, evicting the least recently accessed entries
 * until both the byte limit and the entry limit hold. reserve makes room the same way without
 * storing anything. Every member locks on one gate object, and close empties the cache so later
 * get, reserve and put calls all fail.
 */
package com.evtalio.reader.ui

/** LRU cache for complete coarse page surfaces, bounded by bytes and entry count. */
internal class ReaderPagePreviewCache<T>(
    val maximumBytes: Int,
    private val maximumEntries: Int = 4,
) {
    private data class Entry<T>(val value: T, val bytes: Int)

    /**
     * The true flag puts the map in access order, so get moves an entry to the end and iteration
     * starts at the least recently used entry.
     */
    private val entries = LinkedHashMap<Long, Entry<T>>(4, 0.75f, true)
    private var byteCount = 0
    private var closed = false
    private val gate = Any()

    init {
        require(maximumBytes > 0 && maximumEntries > 0)
    }

    val cachedByteCount: Int get() = synchronized(gate) { byteCount }
    val cachedEntryCount: Int get() = synchronized(gate) { entries.size }

    operator fun get(version: Long): T? = synchronized(gate) {
        if (closed) null else entries[version]?.value
    }

    fun reserve(bytes: Int): Boolean = synchronized(gate) {
        if (closed || bytes !in 1..maximumBytes) return false
        // Evict oldest entries until one more entry of `bytes` fits.
        while (byteCount.toLong() + bytes > maximumBytes || entries.size >= maximumEntries) removeOldest()
        true
    }

    fun put(version: Long, value: T, bytes: Int): Boolean = synchronized(gate) {
        // A single value larger than maximumBytes is refused rather than emptying the cache for
        // it.
        if (closed || bytes !in 1..maximumBytes) return false

        // Replacing a version first removes its old entry and bytes, so that entry is neither
        // counted twice nor evicted as the oldest.
        entries.remove(version)?.let { byteCount -= it.bytes }
        // The loop ends because, at worst, the map empties, byteCount returns to 0, and bytes is
        // at most maximumBytes.
        while (byteCount.toLong() + bytes > maximumBytes || entries.size >= maximumEntries) removeOldest()
        entries[version] = Entry(value, bytes)
        byteCount += bytes
        return true
    }

    private fun removeOldest() {
        val iterator = entries.entries.iterator()
        if (iterator.hasNext()) {
            byteCount -= iterator.next().value.bytes
            iterator.remove()
        }
    }

    fun close() = synchronized(gate) {
        closed = true
        entries.clear()
        byteCount = 0
    }
}

package com.evtalio.reader.ui

/**
 * A small LRU cache bounded by total weight and entry count. Values whose weight is not
 * positive or exceeds the byte limit are not stored.
 */
internal class CoverLoadCache<K, V>(
    private val maximumBytes: Long,
    private val maximumEntries: Int,
    private val weight: (V) -> Long,
) {
    init {
        require(maximumBytes > 0L && maximumEntries > 0)
    }

    /**
     * Access order, so get also reorders and the first entry is the least recently used.
     */
    private val values = LinkedHashMap<K, V>(16, 0.75f, true)
    private var bytes = 0L

    @Synchronized
    operator fun get(key: K): V? = values[key]

    @Synchronized
    fun put(key: K, value: V) {
        // Subtracting the old weight first means a rejected replacement still drops the old entry.
        values.remove(key)?.let { bytes -= weight(it) }
        val valueBytes = weight(value)
        if (valueBytes <= 0L || valueBytes > maximumBytes) return
        values[key] = value
        bytes += valueBytes
        // Example: limit 100 with 40 and 50 held, putting 30 gives 120; evicting 40 leaves 80.
        while (bytes > maximumBytes || values.size > maximumEntries) {
            val iterator = values.entries.iterator()
            val eldest = iterator.next()
            bytes -= weight(eldest.value)
            iterator.remove()
        }
    }

    @Synchronized
    fun removeWhere(matches: (K) -> Boolean) {
        val iterator = values.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (matches(entry.key)) {
                bytes -= weight(entry.value)
                iterator.remove()
            }
        }
    }

    /** Returns the current total weight and entry count. */
    @Synchronized
    fun snapshot(): Pair<Long, Int> = bytes to values.size
}

package com.evtalio.reader.ui

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File

/**
 * Sums file sizes per key. Each file length is cached once read, and cached
 * paths no longer listed are dropped.
 */
internal suspend fun loadDownloadSizes(
    lock: Mutex, files: List<Pair<String, List<String>>>, cache: MutableMap<String, Long>
): Map<String, Long> = lock.withLock {
    // Pruning first keeps the cache to paths still listed. A path under several keys is read from
    // disk once.
    cache.keys.retainAll(files.flatMap { it.second }.toSet())
    buildMap {
        files.forEach { (key, paths) ->
            val total = paths.sumOf { path ->
                cache.getOrPut(path) { File(path).takeIf { it.isFile }?.length() ?: 0L }
            }
            // A key listed twice gets the sum of both entries, not just the last one.
            put(key, (get(key) ?: 0L) + total)
        }
    }
}

/*
 * Clamps download settings into their stored ranges and answers policy questions from them. It
 * decides whether the current network may be used, whether extra bytes fit under the storage
 * limit, and which chapters to queue next. canWrite normalizes the settings itself, so callers may
 * pass raw settings.
 */
package com.evtalio.reader

internal object DownloadPreferencePolicy {
    const val MIB: Long = 1024L * 1024L
    const val MAX_STORAGE_MIB: Int = 1_048_576
    const val WIFI_REASON = "Wi-Fi-only downloads are enabled. Connect to validated Wi-Fi, then resume."
    const val STORAGE_REASON =
        "Download storage limit reached. Increase the limit or remove downloaded chapters, then resume."

    fun normalized(settings: DownloadSettings): DownloadSettings {
        val storageLimit = settings.storageLimitMiB.coerceIn(0, MAX_STORAGE_MIB)
        val nextUnreadCount = settings.nextUnreadCount.coerceIn(1, 100)
        val cleanupAfterDays = settings.cleanupReadAfterDays
            .takeIf { it in setOf(0, 7, 14, 30, 90) } ?: 0
        return settings.copy(
            storageLimitMiB = storageLimit,
            nextUnreadCount = nextUnreadCount,
            cleanupReadAfterDays = cleanupAfterDays,
        )
    }

    fun networkAllowed(settings: DownloadSettings, validatedWifi: Boolean): Boolean =
        !settings.wifiOnly || validatedWifi

    fun canWrite(settings: DownloadSettings, bytesOnDevice: Long, additionalBytes: Long): Boolean {
        if (bytesOnDevice < 0L || additionalBytes < 0L) return false
        val limitMiB = normalized(settings).storageLimitMiB
        // A limit of 0 means unlimited, and zero extra bytes always fits, even when usage is
        // already over the limit.
        if (limitMiB == 0 || additionalBytes == 0L) return true
        val limitBytes = limitMiB.toLong() * MIB
        // Subtracting instead of adding avoids Long overflow: with a 1 MiB limit and 1,000,000
        // bytes used, at most 48,576 more bytes are allowed.
        return bytesOnDevice <= limitBytes && additionalBytes <= limitBytes - bytesOnDevice
    }

    fun nextUnread(
        chapters: List<MangaChapter>,
        completedIds: Set<String>,
        count: Int,
        resumeChapterId: String? = null,
    ): List<MangaChapter> {
        // Duplicate ids keep their first entry, and chapters without a number sort last, with ties
        // broken by title and then id.
        val sorted = chapters.distinctBy { it.id }.sortedWith(
            compareBy<MangaChapter> { it.number ?: Double.MAX_VALUE }
                .thenBy { it.title }
                .thenBy { it.id },
        )
        // A blank resume id, or one not in the list, starts from the first chapter.
        val start = resumeChapterId?.takeIf(String::isNotBlank)?.let { id ->
            sorted.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: 0
        } ?: 0
        return sorted.drop(start)
            .filterNot { it.locked || it.id in completedIds }
            .take(count.coerceIn(1, 100))
    }
}

/*
 * Groups the data loaded for one library refresh; a server-list load failure is kept inside the
 * Result.
 */
package com.evtalio.reader

internal data class LibraryRefreshSnapshot(
    val entries: List<LibraryEntry>,
    val downloads: List<DownloadRecord>,
    val batches: List<DownloadBatch>,
    val removed: List<RemovedLibraryEntry>,
    val previousDeviceTitles: Int,
    val personalServers: Result<List<PersonalServerConfig>>,
    val cleanupDays: Int
)

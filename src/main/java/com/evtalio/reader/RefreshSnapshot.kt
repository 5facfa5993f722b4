/*
 * Gathers one owner's library, downloads, batches, recently removed entries, previous-device title
 * count, personal servers and cleanup choice into a single snapshot. Each list is passed to
 * LibraryPublicationPolicy.reuse together with its prior value.
 */
package com.evtalio.reader

internal suspend fun MangaAppController.refreshSnapshot(
    reuseLibrary: Boolean,
    priorLibrary: List<LibraryEntry>,
    owner: String,
    priorDownloads: List<DownloadRecord>,
    priorBatches: List<DownloadBatch>,
    priorRemoved: List<RemovedLibraryEntry>,
): LibraryRefreshSnapshot {
    // When reuseLibrary is true the store is not read and priorLibrary is returned unchanged.
    val libraryResult = if (reuseLibrary) priorLibrary else LibraryPublicationPolicy.reuse(
        priorLibrary,
        store.entries(owner),
    )
    val downloadsResult = LibraryPublicationPolicy.reuse(
        priorDownloads,
        store.downloads(owner),
    )
    val batchesResult = LibraryPublicationPolicy.reuse(
        priorBatches,
        store.batches(owner),
    )
    val removedResult = LibraryPublicationPolicy.reuse(
        priorRemoved,
        store.recentlyRemoved(owner),
    )
    // The "device" owner gets 0; any other owner gets the number of entries stored under "device".
    val previousDeviceTitles = if (owner == "device") 0 else {
        store.entryCount("device")
    }
    // A failed personal-server listing is carried as a failure instead of aborting the refresh.
    val personalServersResult = runCatching { personalStore.list(owner) }
    val cleanupDays = DownloadMaintenance.choice(context, owner)
    return LibraryRefreshSnapshot(
        libraryResult,
        downloadsResult,
        batchesResult,
        removedResult,
        previousDeviceTitles,
        personalServersResult,
        cleanupDays,
    )
}

package com.evtalio.reader

/**
 * Only download state changes; copy carries every other field of the record over.
 */
internal suspend fun MangaAppController.repairDownloadedChapter(
    owner: String,
    record: DownloadRecord,
) {
    // Queue the chapter again with its download state reset.
    store.putDownload(
        owner,
        record.copy(
            state = "queued",
            error = "",
            httpStatus = 0,
            failedAt = 0L,
        ),
    )
}

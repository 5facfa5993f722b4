/*
 * Reports manifest connection retries. Each report sets the shared retrying flag, stores the retry
 * status as the current record's error, and posts a notification with the manga title, chapter
 * title and status.
 */
package com.evtalio.reader

import android.app.NotificationManager

import kotlin.jvm.internal.Ref

private class ManifestRetryNotifier(
    private val retryingManifestConnection: Ref.BooleanRef,
    private val current: Ref.ObjectRef<DownloadRecord>,
    private val service: DownloadService,
    private val account: String,
    private val record: Ref.ObjectRef<DownloadRecord>,
) : DownloadRetryNotifier {
    override suspend fun report(attempt: Int, attempts: Int, delayMillis: Long) {
        // Integer division shows whole seconds, so 2500 ms reads as 2.
        val status = "Retrying connection ($attempt/$attempts) in ${delayMillis / 1_000L} seconds."
        retryingManifestConnection.element = true
        current.element = current.element.copy(error = status)
        service.store.putDownload(account, current.element)
        // A fixed notification id means each retry replaces the previous notification.
        service.getSystemService(NotificationManager::class.java).notify(
            70,
            service.notification(record.element.mangaTitle + " • " + record.element.chapter.title + " • " + status, 0, 0),
        )
    }
}

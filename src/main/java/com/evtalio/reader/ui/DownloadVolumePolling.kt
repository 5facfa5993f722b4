/*
 * Reads the usable and total space of the app's no-backup directory into Compose state, refreshing
 * it every three seconds while downloading.
 */
package com.evtalio.reader.ui

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal fun readDownloadVolume(context: Context): DownloadVolume? {
    val root = context.noBackupFilesDir
    // A zero total, which File reports when the path names no partition, yields null.
    val total = root.totalSpace.takeIf { it > 0L } ?: return null
    return DownloadVolume(root.usableSpace.coerceIn(0L, total), total)
}

internal suspend fun ProduceStateScope<DownloadVolume?>.pollDownloadVolume(
    downloading: Boolean, context: Context
) {
    // The do-while reads once even when not downloading.
    do {
        value = withContext(Dispatchers.IO) { readDownloadVolume(context) }
        if (downloading) delay(3_000L)
    } while (downloading)
}

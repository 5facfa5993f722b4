/*
 * Keeps a per-owner retention choice in days and deletes completed chapter downloads that
 * LibraryMaintenancePolicy marks eligible under it. cleanup runs on the IO dispatcher, at most
 * once per 24 hours unless forced, and stores its run time in the same preferences under the
 * owner's bare stable id.
 */
package com.evtalio.reader

import android.content.Context
import com.evtalio.reader.source.DownloadEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

object DownloadMaintenance {
    fun choice(
        context: Context,
        owner: String,
    ): Int = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        .getInt(key + stableId(owner), 0)
        .takeIf { it in setOf(0, 7, 14, 30, 90) } ?: 0

    fun saveChoice(
        context: Context,
        owner: String,
        days: Int,
    ) {
        // Throws IllegalArgumentException for any other value, so only the listed choices are ever
        // stored.
        require(days in setOf(0, 7, 14, 30, 90))
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
            .putInt(key + stableId(owner), days).apply()
    }

    suspend fun cleanup(
        context: Context,
        owner: String,
        force: Boolean = false,
    ): Int = withContext(Dispatchers.IO) {
        val days = choice(context, owner)
        if (days == 0) return@withContext 0
        val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        val checkKey = stableId(owner)
        val now = System.currentTimeMillis()
        // On the first run the last check time reads as 0, so the throttle passes.
        if (!force && now - preferences.getLong(checkKey, 0) < 24 * 60 * 60_000) {
            return@withContext 0
        }
        val engine = DownloadEngine(context)
        var deleted = 0
        LocalStore(context).use { store ->
            for (record in store.downloads(owner)) {
                // Stops early if the choice changes during the run.
                if (choice(context, owner) != days) break
                val completedAt = engine.readManifest(owner, record.mangaId, record.chapter.id)
                    ?.optLong("completedAt") ?: 0L
                val entry = store.entry(owner, record.mangaId)
                if (!LibraryMaintenancePolicy.cleanupEligible(
                        record,
                        entry,
                        completedAt,
                        days,
                        now,
                    )
                ) continue
                try {
                    // The record is read again and rechecked with a fresh time while its download
                    // is stopped, since it may have changed or been removed after the first check.
                    DownloadService.withDownloadStopped(owner, record.id) {
                        val current = store.download(owner, record.id) ?: return@withDownloadStopped
                        if (choice(context, owner) != days ||
                            !LibraryMaintenancePolicy.cleanupEligible(
                                current,
                                store.entry(owner, current.mangaId),
                                completedAt,
                                days,
                                System.currentTimeMillis(),
                            ) ) return@withDownloadStopped
                        engine.removeChapter(owner, current.mangaId, current.chapter.id)
                        store.removeDownload(owner, current.id)
                        deleted++
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed removal only skips this chapter.
                }
            }
        }
        // The check time is saved even when the loop stopped early, so the next unforced run waits
        // another day.
        preferences.edit().putLong(checkKey, now).apply()
        deleted
    }

    private const val name = "download-maintenance"
    private const val key = "choice."
}

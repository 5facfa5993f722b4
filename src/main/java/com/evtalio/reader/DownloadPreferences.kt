/*
 * Persists download settings in a private SharedPreferences file and reports device facts the
 * download policy needs. Both read and save pass values through
 * DownloadPreferencePolicy.normalized, so callers only see clamped settings, and save returns
 * exactly what it stored. register and unregister expose change notifications for that same file.
 * imageBytesOnDevice hands the downloads folder under noBackupFilesDir to
 * DownloadStorageBudget.imageBytes, and validatedWifi inspects the active network.
 */
package com.evtalio.reader

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File

internal class DownloadPreferences(context: Context) {
    private val app = context.applicationContext
    private val values = app.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun read(): DownloadSettings = DownloadPreferencePolicy.normalized(
        DownloadSettings(
            wifiOnly = values.getBoolean("wifiOnly", false),
            storageLimitMiB = values.getInt("storageLimitMiB", 0),
            nextUnreadCount = values.getInt("nextUnreadCount", 5),
            cleanupReadAfterDays = values.getInt("cleanupReadAfterDays", 0),
        ),
    )

    fun save(settings: DownloadSettings): DownloadSettings {
        val normalized = DownloadPreferencePolicy.normalized(settings)
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after save already sees the new settings.
        values.edit()
            .putBoolean("wifiOnly", normalized.wifiOnly)
            .putInt("storageLimitMiB", normalized.storageLimitMiB)
            .putInt("nextUnreadCount", normalized.nextUnreadCount)
            .putInt("cleanupReadAfterDays", normalized.cleanupReadAfterDays)
            .apply()
        return normalized
    }

    fun register(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        values.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregister(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        values.unregisterOnSharedPreferenceChangeListener(listener)
    }

    fun imageBytesOnDevice(): Long = DownloadStorageBudget.imageBytes(File(app.noBackupFilesDir, "downloads"))

    /**
     * The active network must be Wi-Fi, offer internet and have passed validation. A missing
     * network, missing capabilities or any thrown error yields false.
     */
    fun validatedWifi(): Boolean = runCatching {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val active = manager.activeNetwork ?: return@runCatching false
        val capabilities = manager.getNetworkCapabilities(active) ?: return@runCatching false
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(false)

    companion object {
        private const val NAME = "evtalio-download-preferences"
    }
}

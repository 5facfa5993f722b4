/*
 * Holds a captured sign-in with the encrypted stored value it was read from, so callers can tell
 * whether the stored sign-in or endpoint has changed since. capture rereads the stamp and endpoint
 * around the session load to detect changes made during the read. persist saves a new session and
 * returns its snapshot. clearIfCurrent erases the stored sign-in only while it is still this one.
 */
package com.evtalio.reader

import android.content.Context
import android.content.SharedPreferences

internal class AccountSessionSnapshot private constructor(
    val user: Account,
    val token: String,
    val endpoint: String,
    private val encryptedStamp: String,
    private val privatePrefs: SharedPreferences,
    private val settings: SharedPreferences
) {
    /**
     * A snapshot is current when the stored value equals the captured stamp and the resolved
     * endpoint equals the captured one. Calling it can run the endpoint migration.
     */
    fun isCurrent(): Boolean = privatePrefs.getString("value", null) == encryptedStamp &&
        AccountServerSettings.endpoint(settings, privatePrefs) == endpoint

    internal fun clearIfCurrent() {
        if (isCurrent() && !privatePrefs.edit().clear().commit()) {
            throw IllegalStateException("Could not clear the device sign-in.")
        }
    }

    internal companion object {
        fun capture(context: Context, expectedOwner: String? = null): AccountSessionSnapshot? {
            val appContext = context.applicationContext
            val privatePrefs = appContext.getSharedPreferences("private-session", Context.MODE_PRIVATE)
            val settings = appContext.getSharedPreferences("evtalio-settings", Context.MODE_PRIVATE)
            // Retry once if the stored session or endpoint changed while it was being read
            repeat(2) {
                val stamp = privatePrefs.getString("value", null) ?: return null
                val endpoint = AccountServerSettings.endpoint(settings, privatePrefs)
                val saved = SecureSession(appContext).load()
                if (stamp == privatePrefs.getString("value", null) &&
                    endpoint == AccountServerSettings.endpoint(settings, privatePrefs)
                ) {
                    // A stable read that has no loadable session, or an account other than
                    // expectedOwner, returns null at once instead of retrying.
                    if (saved == null || (expectedOwner != null && saved.first.id != expectedOwner)) return null
                    return AccountSessionSnapshot(saved.first, saved.second, endpoint, stamp, privatePrefs, settings)
                }
            }
            return null
        }

        internal fun persist(context: Context, user: Account, token: String, endpoint: String): AccountSessionSnapshot {
            val appContext = context.applicationContext
            val privatePrefs = appContext.getSharedPreferences("private-session", Context.MODE_PRIVATE)
            val settings = appContext.getSharedPreferences("evtalio-settings", Context.MODE_PRIVATE)
            check(AccountServerSettings.endpoint(settings, privatePrefs) == endpoint) { "Check failed." }
            // The stamp returned by save becomes the value that isCurrent compares against.
            val stamp = SecureSession(appContext).save(user, token)
            val snapshot = AccountSessionSnapshot(user, token, endpoint, stamp, privatePrefs, settings)
            check(snapshot.isCurrent()) { "Check failed." }
            return snapshot
        }
    }
}

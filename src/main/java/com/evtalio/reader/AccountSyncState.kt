/*
 * Stores sync status for each owner and base pair in private preferences: attempt time, active
 * flag, pending count, last success time and a user-facing error. After every write it bumps a
 * shared counter flow so observers know to read the status again.
 */
package com.evtalio.reader

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

class AccountSyncState(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("account-sync-state", Context.MODE_PRIVATE)
    /**
     * Every stored field for one owner and base pair shares this one stableId suffix.
     */
    private fun key(owner: String, base: String) = stableId("$owner|$base")

    fun attempt(owner: String, base: String) {
        prefs.edit().putLong("attempt.${key(owner, base)}", System.currentTimeMillis())
            .putBoolean("active.${key(owner, base)}", true).apply()
        changes.value += 1
    }

    fun finished(owner: String, base: String, pending: Int) {
        val editor = prefs.edit().putInt("pending.${key(owner, base)}", pending)
            .putBoolean("active.${key(owner, base)}", false)
            .remove("error.${key(owner, base)}")
        // The success time moves only when nothing is left pending.
        if (pending == 0) editor.putLong("success.${key(owner, base)}", System.currentTimeMillis())
        editor.apply()
        changes.value += 1
    }

    fun failed(owner: String, base: String, error: Exception) {
        // Only an ApiException with code 401 gets the sign-in message; any other error gets the
        // retry message.
        val message = if (error is ApiException && error.code == 401) "Sign in again to resume account sync." else "Account service unavailable. Saved changes will retry."
        prefs.edit().putString("error.${key(owner, base)}", message)
            .putBoolean("active.${key(owner, base)}", false).apply()
        changes.value += 1
    }

    fun lastSuccess(owner: String, base: String) = prefs.getLong("success.${key(owner, base)}", 0)
    /**
     * Gives an empty string when no error is stored.
     */
    fun error(owner: String, base: String) = prefs.getString("error.${key(owner, base)}", "").orEmpty()
    fun inProgress(owner: String, base: String): Boolean {
        if (!prefs.getBoolean("active.${key(owner, base)}", false)) return false
        // A start time of 0 or one in the future falls outside 0..120000, so it counts as not
        // running: started 90 s ago is true, 3 min ago is false.
        val startedAt = prefs.getLong("attempt.${key(owner, base)}", 0)
        // An active flag older than two minutes is treated as stale
        return System.currentTimeMillis() - startedAt in 0..120_000
    }

    /**
     * One counter is shared by all instances, and only its changes carry meaning.
     */
    companion object { val changes = MutableStateFlow(0L) }
}

/*
 * Connects release checking to Android storage and coroutines. Each call builds a store on the
 * private app-release-cache preferences. visibleRelease and check first carry over any legacy
 * dismissal before using the store. check runs under one mutex, so only one check proceeds at a
 * time.
 */
package com.evtalio.reader

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object AppReleaseRuntime {
    /**
     * withLock releases the lock even when check leaves early through return@withContext.
     */
    internal val checks = Mutex()

    fun preferences(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences("app-release-cache", Context.MODE_PRIVATE)
    fun store(context: Context): AppReleaseStore {
        val preferences = preferences(context)
        return AppReleaseStore(object : AppReleaseStorage {
            override fun get(key: String): String? = preferences.getString(key, null)
            // Putting null removes the key instead of storing a value.
            override fun put(key: String, value: String?) = preferences.edit { if (value == null) remove(key) else putString(key, value) }
        })
    }

    // Carries dismissals recorded in the older check preferences over into the current store.
    internal fun preserveEarlierDismissal(context: Context, base: String, store: AppReleaseStore) {
        val legacyPreferences = context.applicationContext.getSharedPreferences("app-release-checks", Context.MODE_PRIVATE)
        // The raw base and its normalized endpoint are both hashed, and the list is deduplicated
        // when they are equal. Each hex SHA-256 becomes the prefix of a legacy dismissed key.
        listOfNotNull(base, AppReleasePolicy.endpoint(base)).distinct().forEach { value ->
            val hash = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            // A missing key or a non-int value yields 0.
            val legacy = runCatching { legacyPreferences.getInt("$hash.dismissed", 0) }.getOrDefault(0)
            store.retainDismissedBuild(base, legacy)
        }
    }

    suspend fun visibleRelease(context: Context, base: String): AppReleaseInfo? = withContext(Dispatchers.IO) {
        val store = store(context)
        preserveEarlierDismissal(context, base, store)
        store.visibleRelease(base, BuildConfig.VERSION_CODE)
    }
    fun dismiss(context: Context, base: String, build: Int) {
        val application = context.applicationContext
        // Runs detached on the persistence scope with the application context, so the caller
        // neither waits nor sees storage errors.
        persistence.launch { runCatching { store(application).dismiss(base, build) } }
    }
    suspend fun check(context: Context, base: String, owner: String, manual: Boolean = false): AppReleaseCheckResult = withContext(Dispatchers.IO) {
        checks.withLock {
            // An invalid base, a missing account snapshot, or an account bound to another endpoint
            // all return the same result without reaching the checker.
            val endpoint = AppReleasePolicy.endpoint(base) ?: return@withContext AppReleaseCheckResult(false, null, true)
            val account = AccountSessionSnapshot.capture(context, owner) ?: return@withContext AppReleaseCheckResult(false, null, true)
            if (AppReleasePolicy.endpoint(account.endpoint) != endpoint) return@withContext AppReleaseCheckResult(false, null, true)
            val store = store(context)
            preserveEarlierDismissal(context, base, store)
            AppReleaseChecker(store, BuildConfig.VERSION_CODE).check(endpoint, manual) { account.isCurrent() }
        }
    }
    /**
     * SupervisorJob keeps one failed dismissal from cancelling later ones.
     */
    private val persistence = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}

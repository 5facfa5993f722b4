/*
 * Persists one update-check record per normalized endpoint as JSON in AppReleaseStorage and tracks
 * its lifecycle. attempted marks a check in flight with a fresh UUID token, then succeeded, failed
 * or cancelled closes it, and cancelled restores the snapshot that the token carries. Every public
 * method runs under one lock, so reads and writes never interleave. mutate reads the record,
 * applies a change and writes only when the state differs. readUnlocked validates each stored
 * entry and resets it on any mismatch, and write emits the fields that readUnlocked checks.
 */
package com.evtalio.reader

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AppReleaseStore(private val storage: AppReleaseStorage) {
    companion object {
        // Storage key is the hex SHA-256 of the normalized endpoint.
        fun key(base: String): String? = AppReleasePolicy.endpoint(base)?.let { endpoint ->
            "endpoint." + MessageDigest.getInstance("SHA-256").digest(endpoint.toByteArray()).joinToString("") { "%02x".format(it) }
        }
        /**
         * The lock lives in the companion, so every AppReleaseStore instance shares it, whatever
         * storage each one uses.
         */
        private val lock = Any()
    }

    fun read(base: String): AppReleaseState = synchronized(lock) { readUnlocked(base) }

    fun visibleRelease(base: String, installedBuild: Int): AppReleaseInfo? = synchronized(lock) {
        val state = readUnlocked(base)
        if (state.release?.takeIf { AppReleasePolicy.isNewer(it.build, installedBuild) } == null) {
            // A stored release that is no longer newer than the installed build is dropped.
            if (state.release != null) write(base, state.copy(release = null))
            return null
        }
        // Example: stored build 42, installed 40, dismissedBuild 42. If isNewer accepts 42 against
        // 40, the check 42 <= 42 still hides the release while leaving it stored.
        state.release.takeUnless { it.build <= state.dismissedBuild }
    }

    fun attempted(base: String, now: Long): AppReleaseAttempt = synchronized(lock) {
        // Throws IllegalArgumentException for a base that does not normalize, whereas the mutators
        // silently ignore such a base.
        require(AppReleasePolicy.endpoint(base) != null)
        val state = readUnlocked(base)
        // The previous state is kept so a cancelled attempt can be rolled back.
        val ownedAttempt = AppReleaseAttempt(UUID.randomUUID().toString(), state)
        // Clamping now to at least 1, and lastSuccess to at most that value, keeps success <=
        // attempt, which readUnlocked requires. For example, lastSuccess 500 with now 100 becomes
        // 100.
        write(
            base,
            state.copy(
                lastAttempt = now.coerceAtLeast(1L),
                lastSuccess = state.lastSuccess.coerceAtMost(now.coerceAtLeast(1L)),
                attemptId = ownedAttempt.id
            )
        )
        ownedAttempt
    }

    /**
     * Rolls back only while the stored attemptId still equals this token. Once succeeded or failed
     * clears it, or a newer attempt replaces it, the call changes nothing. The release and
     * dismissedBuild are not restored.
     */
    fun cancelled(base: String, attempt: AppReleaseAttempt) = mutate(base) { current ->
        if (current.attemptId != attempt.id) current
        else current.copy(
            lastAttempt = attempt.previous.lastAttempt,
            lastSuccess = attempt.previous.lastSuccess,
            failures = attempt.previous.failures,
            attemptId = attempt.previous.attemptId
        )
    }

    fun succeeded(base: String, release: AppReleaseInfo?, now: Long, installedBuild: Int) = mutate(base) {
        // Round-tripping through encode and AppReleaseClient.parse puts the release through the
        // same parse that reading uses. A null release, or one that isNewer rejects against
        // installedBuild, clears the stored one. The attemptId is not compared.
        it.copy(
            release = release?.let { value -> AppReleaseClient.parse(base, encode(value)) }
                ?.takeIf { parsed -> AppReleasePolicy.isNewer(parsed.build, installedBuild) },
            lastAttempt = now.coerceAtLeast(1L),
            lastSuccess = now.coerceAtLeast(1L),
            failures = 0,
            attemptId = ""
        )
    }

    /**
     * The cap of 5 matches the largest failures count that readUnlocked accepts. lastAttempt stays
     * as attempted set it.
     */
    fun failed(base: String) = mutate(base) { it.copy(failures = (it.failures + 1).coerceAtMost(5), attemptId = "") }

    fun dismiss(base: String, build: Int) = mutate(base) {
        // Only the build of the currently stored release can be dismissed, and maxOf keeps
        // dismissedBuild from moving down.
        if (it.release?.build == build) it.copy(dismissedBuild = maxOf(it.dismissedBuild, build)) else it
    }

    fun retainDismissedBuild(base: String, build: Int) = mutate(base) {
        // The range matches the bound that readUnlocked accepts for dismissed. Lower or equal
        // builds are ignored, so the value only rises.
        if (build !in 1..10_000_000 || build <= it.dismissedBuild) it else it.copy(dismissedBuild = build)
    }

    private fun mutate(base: String, change: (AppReleaseState) -> AppReleaseState): Unit = synchronized(lock) {
        if (AppReleasePolicy.endpoint(base) == null) return
        val previous = readUnlocked(base)
        val next = change(previous)
        // Data-class equality skips the write whenever the change returns an equal state.
        if (next != previous) write(base, next)
    }

    private fun readUnlocked(base: String): AppReleaseState {
        val endpoint = AppReleasePolicy.endpoint(base) ?: return AppReleaseState()
        // key normalizes the already normalized endpoint a second time, and the !! assumes that
        // second pass is non-null.
        val storeKey = key(endpoint)!!
        val raw = storage.get(storeKey) ?: return AppReleaseState()
        // Any malformed stored entry is discarded and replaced by the default state.
        return runCatching {
            require(raw.length <= 32_000)
            val item = JSONObject(raw)
            // The entry must name this same endpoint and schema 1, so a record stored under this
            // key for any other endpoint is rejected.
            require(item.getString("endpoint") == endpoint && item.getInt("schema") == 1)
            val attempt = item.integer("attempt", Long.MAX_VALUE)
            val success = item.integer("success", Long.MAX_VALUE)
            require(success <= attempt)
            require(item.has("release") && (item.isNull("release") || item.get("release") is JSONObject))
            // A missing attemptId reads as empty, while a non-string value throws and resets the
            // entry.
            val attemptId = if (item.has("attemptId")) item.get("attemptId") as? String ?: error("attempt") else ""
            // The pattern matches the lowercase form that UUID.randomUUID().toString() produces,
            // which is what attempted writes.
            require(attemptId.isEmpty() || Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(attemptId))
            val release = item.optJSONObject("release")?.let { release -> AppReleaseClient.parse(endpoint, release) }
            AppReleaseState(
                release = release,
                lastAttempt = attempt,
                lastSuccess = success,
                failures = item.integer("failures", 5).toInt(),
                dismissedBuild = item.integer("dismissed", 10_000_000L).toInt(),
                attemptId = attemptId
            )
        }.getOrElse {
            storage.put(storeKey, null)
            AppReleaseState()
        }
    }

    private fun write(base: String, state: AppReleaseState) {
        val endpoint = AppReleasePolicy.endpoint(base) ?: return
        // The release is written as JSONObject.NULL because org.json removes a key that is put
        // with null, and readUnlocked requires the key to exist.
        val item = JSONObject()
            .put("schema", 1)
            .put("endpoint", endpoint)
            .put("attempt", state.lastAttempt)
            .put("success", state.lastSuccess)
            .put("failures", state.failures)
            .put("dismissed", state.dismissedBuild)
            .put("attemptId", state.attemptId)
            .put("release", state.release?.let(::encode) ?: JSONObject.NULL)
        storage.put(key(endpoint)!!, item.toString())
    }

    // Accepts only integral JSON values within 0..max.
    private fun JSONObject.integer(name: String, max: Long): Long {
        val value = get(name)
        // get throws when the key is missing, and doubles such as 3.0 fail the type check. For
        // example, failures 6 fails against max 5.
        require(value is Int || value is Long)
        return (value as Number).toLong().also { require(it in 0..max) }
    }

    private fun encode(release: AppReleaseInfo): JSONObject = JSONObject()
        .put("version", release.version)
        .put("build", release.build)
        .put("bytes", release.bytes)
        .put("sha256", release.sha256)
        .put("installUrl", release.installUrl)
        .put("notes", JSONArray(release.notes))
}

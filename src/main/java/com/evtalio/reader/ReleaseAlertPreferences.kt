/*
 * Stores chapter-release alert settings and background-check status in one SharedPreferences file,
 * keeping the settings separate for each signed-in account and server endpoint. Every settings
 * read or write runs under one lock shared by all instances. It resolves the current owner, runs
 * the one-time legacy migration, and rechecks the owner around policy calls and commits, so an
 * account change partway through ends with StaleAlertOwnerException rather than a write under the
 * wrong scope. Read paths turn that exception into disabled settings, while save lets it escape.
 * Status counters and the paging cursor use a per-owner key outside the settings prefix.
 */
package com.evtalio.reader

import android.content.Context
import android.content.SharedPreferences
import java.text.DateFormat
import java.util.Date

/**
 * Both providers are called again on every use, so the owner and permission reflect the moment of
 * each call rather than construction time.
 */
class ReleaseAlertPreferences(
    private val values: SharedPreferences,
    private val ownerProvider: () -> ReleaseAlertPreferenceOwner?,
    private val permissionProvider: () -> Boolean,
) {
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE),
        {
            // A null snapshot means nobody is signed in, which makes reads return disabled
            // settings and save fail.
            AccountSessionSnapshot.capture(context.applicationContext)?.let { snapshot ->
                ReleaseAlertPreferenceOwner(
                    id = snapshot.user.id,
                    endpoint = snapshot.endpoint,
                    isCurrent = snapshot::isCurrent,
                )
            }
        },
        { ReleaseAlertNotifier(context.applicationContext).canPost() },
    )

    fun read(): ReleaseAlertSettings = readSettings()
    /**
     * Passing true bypasses the permission provider, so this reports what the user chose even
     * while the OS permission is denied.
     */
    fun desiredSettings(): ReleaseAlertSettings = readSettings(notificationsAllowed = true)

    /**
     * A null notificationsAllowed means the permission provider is asked inside effective.
     */
    private fun readSettings(notificationsAllowed: Boolean? = null): ReleaseAlertSettings = synchronized(storageGate) {
        val owner = currentOwner()
            ?: return@synchronized disabled()
        try {
            migrateLegacy(owner)
            effective(owner, notificationsAllowed)
        } catch (e: StaleAlertOwnerException) {
            disabled()
        }
    }

    fun wantsNotificationAccess(): Boolean = synchronized(storageGate) {
        val owner = currentOwner() ?: return@synchronized false
        try {
            migrateLegacy(owner)
            requireCurrent(owner)
            AutomaticAlertPolicy.wantsNotificationAccess(
                true,
                choices(owner),
            ).also { requireCurrent(owner) }
        } catch (e: StaleAlertOwnerException) {
            false
        }
    }

    fun save(value: ReleaseAlertSettings): ReleaseAlertSettings =
        save(value, ReleaseAlertChoiceChanges.ALL)

    fun save(
        value: ReleaseAlertSettings,
        choices: ReleaseAlertChoiceChanges,
        expectedOwner: String? = null,
        expectedEndpoint: String? = null,
    ): ReleaseAlertSettings = synchronized(storageGate) {
        val owner = currentOwner() ?: error("Sign in before changing chapter alert settings.")
        if ((expectedOwner != null && expectedOwner != owner.id) ||
            (expectedEndpoint != null && expectedEndpoint.endpoint() != owner.endpoint.endpoint())
        ) {
            error("The account changed. Open alert settings again.")
        }
        migrateLegacy(owner)
        requireCurrent(owner)
        val key = prefix(owner)
        val original = choices(owner)
        // Only the choice fields flagged in choices are written below. Each flagged field must be
        // non-null in merged, or the !! throws NullPointerException.
        val merged = AutomaticAlertPolicy.changed(original, value, choices)
        values.edit()
            .putInt(key + "intervalMinutes", value.intervalMinutes.takeIf { it in ReleaseAlertPolicy.intervals } ?: 360)
            .putBoolean(key + "wifiOnly", value.wifiOnly)
            .apply {
                if (choices.enabled) putBoolean(key + "choice.enabled", merged.enabled!!)
                if (choices.pushEnabled) putBoolean(key + "choice.pushEnabled", merged.pushEnabled!!)
                if (choices.autoRefresh) putBoolean(key + "choice.autoRefresh", merged.autoRefresh!!)
            }
            .apply {
                // A failed check here drops the uncommitted edit. The check after commit cannot
                // undo the write; it only makes the call throw.
                requireCurrent(owner)
                if (!commit()) error("Could not save chapter alert settings.")
                requireCurrent(owner)
            }
        // The result is re-read from storage, so the caller gets the effective settings, not the
        // value it passed in.
        effective(owner)
    }

    private fun effective(
        owner: ReleaseAlertPreferenceOwner,
        notificationsAllowed: Boolean? = null,
    ): ReleaseAlertSettings {
        requireCurrent(owner)
        val key = prefix(owner)
        val hostedAutoRefreshAvailable = PushPolicy.hosted(owner.endpoint)
        // An exception from the permission provider counts as permission denied.
        val notifications = notificationsAllowed ?: runCatching { permissionProvider() }
            .getOrDefault(false)
        return AutomaticAlertPolicy.effective(
            true,
            hostedAutoRefreshAvailable,
            notifications,
            choices(owner),
            values.getInt(key + "intervalMinutes", 360),
            values.getBoolean(key + "wifiOnly", false),
        ).also { requireCurrent(owner) }
    }

    private fun choices(owner: ReleaseAlertPreferenceOwner): ReleaseAlertChoices {
        val key = prefix(owner)
        return ReleaseAlertChoices(
            enabled = choice(key, "enabled"),
            pushEnabled = choice(key, "pushEnabled"),
            autoRefresh = choice(key, "autoRefresh"),
        )
    }

    /**
     * An explicit "choice." value wins over the migrated "legacy." copy. If both are absent, null
     * means the user never chose.
     */
    private fun choice(key: String, field: String): Boolean? =
        readBoolean(key + "choice.$field") ?: readBoolean(key + "legacy.$field")

    /**
     * The owner is rejected if its id is blank or over 128 characters, its endpoint is blank or
     * over 2048, or it is no longer current. Any exception from the provider also yields null.
     */
    private fun currentOwner(): ReleaseAlertPreferenceOwner? =
        runCatching {
            ownerProvider()?.takeIf { owner ->
                owner.id.isNotBlank() && owner.id.length <= 128 &&
                    owner.endpoint.isNotBlank() && owner.endpoint.length <= 2048 &&
                    owner.isCurrent()
            }
        }.getOrNull()

    /**
     * Both the captured owner and a freshly resolved one must agree. The new owner needs the same
     * id and the same normalized endpoint.
     */
    private fun stillCurrent(owner: ReleaseAlertPreferenceOwner): Boolean = owner.isCurrent() &&
        currentOwner()?.let { current ->
            current.id == owner.id &&
                current.endpoint.endpoint() == owner.endpoint.endpoint()
        } == true

    private fun requireCurrent(owner: ReleaseAlertPreferenceOwner) {
        if (!stillCurrent(owner)) throw StaleAlertOwnerException()
    }

    /**
     * Built from all-false inputs and an empty ReleaseAlertChoices.
     */
    private fun disabled() = AutomaticAlertPolicy.effective(
        false,
        false,
        false,
        ReleaseAlertChoices(),
    )

    /**
     * contains() separates "never stored" (null) from a stored false.
     */
    private fun readBoolean(key: String): Boolean? =
        if (values.contains(key)) values.getBoolean(key, false) else null

    private fun prefix(owner: ReleaseAlertPreferenceOwner): String {
        val identity = owner.endpoint.endpoint() + "|" + owner.id
        return SCOPED_PREFIX + identity.stableId().take(32) + "."
    }

    private fun String.endpoint(): String = trim().trimEnd('/')

    // Copies the pre-account settings into the first signed-in owner's scope, only once.
    private fun migrateLegacy(owner: ReleaseAlertPreferenceOwner) {
        // The claim marker is written even when no legacy keys exist, so only the first owner seen
        // can ever adopt legacy values.
        if (values.contains(LEGACY_CLAIMED)) return
        val key = prefix(owner)
        val edit = values.edit().putString(LEGACY_CLAIMED, key)
        if (legacyKeys.any(values::contains)) {
            edit.putString(key + "origin", "legacy")
            listOf("enabled", "pushEnabled", "autoRefresh").forEach { field ->
                readBoolean(field)?.let { edit.putBoolean(key + "legacy.$field", it) }
            }
            if (values.contains("intervalMinutes")) {
                edit.putInt(key + "intervalMinutes", values.getInt("intervalMinutes", 360))
            }
            if (values.contains("wifiOnly")) {
                edit.putBoolean(key + "wifiOnly", values.getBoolean("wifiOnly", false))
            }
        }
        requireCurrent(owner)
        if (!edit.commit()) error("Could not prepare chapter alert settings.")
        requireCurrent(owner)
    }

    /**
     * Status is keyed by owner id alone, not endpoint, and falls back to "device" when nobody is
     * signed in. It reads without taking storageGate.
     */
    fun status(owner: String = currentOwner()?.id ?: "device") = run {
        val key = owner.stableId().take(32)
        ReleaseAlertStatus(
            lastCheckAt = values.getLong("$key.lastCheckAt", 0L),
            checkedTitles = values.getInt("$key.checked", 0),
            postedNotifications = values.getInt("$key.posted", 0),
            failedTitles = values.getInt("$key.failed", 0),
            skippedTitles = values.getInt("$key.skipped", 0),
            pendingNotifications = values.getInt("$key.pending", 0),
            moreRemaining = values.getBoolean("$key.more", false),
            message = values.getString("$key.message", "Not checked yet.") ?: "Not checked yet.",
        )
    }

    fun statusText(owner: String = currentOwner()?.id ?: "device"): String {
        val settings = read()
        if (!settings.autoRefresh) return "Background library refresh is off. Manual Refresh is still available."
        // The permission warning appears only when access is wanted and the provider reports no
        // permission or throws.
        val permission = if (wantsNotificationAccess() &&
            !runCatching { permissionProvider() }.getOrDefault(false)
        ) {
            "Allow New library chapters notifications in Android settings; background refresh continues."
        } else if (settings.enabled) {
            "Chapter notifications are on."
        } else {
            "Chapter notifications are off."
        }
        val status = status(owner)
        // A lastCheckAt of 0 means record has never stored a check for this owner.
        if (status.lastCheckAt == 0L) return "Background refresh is on. $permission Android will schedule your first library check."
        val checked = DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT,
        ).format(Date(status.lastCheckAt))
        val waiting = if (status.pendingNotifications > 0) {
            " ${status.pendingNotifications} notification(s) waiting to post."
        } else {
            ""
        }
        return "Background refresh is on. $permission Last checked $checked. ${status.message}$waiting"
    }

    /**
     * Uses the same id-only key as status(). The message is truncated to 500 characters before
     * storing.
     */
    internal fun record(owner: String, status: ReleaseAlertStatus) {
        val key = owner.stableId().take(32)
        values.edit()
            .putLong("$key.lastCheckAt", status.lastCheckAt)
            .putInt("$key.checked", status.checkedTitles)
            .putInt("$key.posted", status.postedNotifications)
            .putInt("$key.failed", status.failedTitles)
            .putInt("$key.skipped", status.skippedTitles)
            .putInt("$key.pending", status.pendingNotifications)
            .putBoolean("$key.more", status.moreRemaining)
            .putString("$key.message", status.message.take(500))
            .commit()
    }

    /**
     * An owner with no stored cursor gets an empty string.
     */
    internal fun cursor(owner: String): String = values.getString(
        "${owner.stableId().take(32)}.cursor",
        "",
    ).orEmpty()

    internal fun cursor(owner: String, id: String) {
        values.edit().putString("${owner.stableId().take(32)}.cursor", id).commit()
    }

    /**
     * Listeners fire for every key in the file, including status and cursor keys. isSettingsKey
     * can filter them.
     */
    fun register(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        values.registerOnSharedPreferenceChangeListener(listener)

    fun unregister(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        values.unregisterOnSharedPreferenceChangeListener(listener)

    private class StaleAlertOwnerException : IllegalStateException("The account changed. Open alert settings again.")

    companion object {
        const val NAME = "evtalio-release-alerts"
        // Held in the companion, so one lock covers every instance in the process.
        private val storageGate = Any()
        private const val SCOPED_PREFIX = "automaticAlerts.v1."
        private const val LEGACY_CLAIMED = "automaticAlerts.legacyClaimedScope.v1"
        private val legacyKeys = setOf("enabled", "pushEnabled", "autoRefresh", "intervalMinutes", "wifiOnly")

        // True for top-level legacy keys and scoped settings keys. False for null, the claim
        // marker, and status or cursor keys.
        fun isSettingsKey(key: String?): Boolean = key in legacyKeys || key?.startsWith(SCOPED_PREFIX) == true
    }
}

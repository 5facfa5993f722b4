package com.evtalio.reader

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class MangaAppController() {
    var releaseAlertStatus by mutableStateOf<String?>(null)
        private set
    var pushStatus by mutableStateOf<String?>(null)
        internal set
    var accountSyncStatus by mutableStateOf<String?>(null)
        internal set
    var supportReports by mutableStateOf<List<SupportReport?>?>(null)
        internal set
    var supportCompose by mutableStateOf<SupportReportContext?>(null)
        private set
    var supportCategory by mutableStateOf<String?>(null)
        private set
    var supportHistoryVisible by mutableStateOf(false)
        private set
    var supportSending by mutableStateOf(false)
        private set
    var supportError by mutableStateOf<String?>(null)
        private set
    var lastLoadFailure by mutableStateOf<SupportReportContext?>(null)
        private set
    internal var sourceReaderFallback by mutableStateOf<SourceReaderFallback?>(null)
        private set
    internal var offeredSourceReader by mutableStateOf<SourceReaderFallback?>(null)
        private set
    var notificationLibraryEntry by mutableStateOf<LibraryEntry?>(null)
        private set
    internal var readerResumeChoice by mutableStateOf<ReaderResumeChoice?>(null)
        private set
    var setupChecklistRequested by mutableStateOf(false)
        private set
    var previousDeviceTitles by mutableIntStateOf(0)
        private set
    var backupFromPreviousDevice by mutableStateOf(false)
        internal set
    internal val api: ApiClient
    private val settings: SharedPreferences
    val libraryOwner get() = accountId
    var downloadSettings by mutableStateOf<DownloadSettings?>(null)
        private set
    var recentlyRemoved by mutableStateOf<List<RemovedLibraryEntry>?>(null)
        private set
    var pendingBackup by mutableStateOf<LibraryBackup?>(null)
        internal set
    var backupRestorePreview by mutableStateOf<BackupRestorePreview?>(null)
        internal set
    var downloadHealth by mutableStateOf<DownloadHealthReport?>(null)
        internal set
    var checkingDownloadHealth by mutableStateOf(false)
        internal set

    var recoveryCode by mutableStateOf<String?>(null)
        private set
    var personalServers by mutableStateOf<List<PersonalServerConfig?>?>(null)
        private set
    var personalTitles by mutableStateOf<List<MangaTitle?>?>(null)
        internal set
    var personalPage by mutableStateOf(1)
        internal set
    var personalHasMore by mutableStateOf(false)
        internal set

    var selectedPersonalServer by mutableStateOf<String?>(null)
        internal set
    var pendingUndoId by mutableStateOf<String?>(null)
        private set
    var migrationOriginal by mutableStateOf<LibraryEntry?>(null)
        private set
    var migrationTarget by mutableStateOf<MangaTitle?>(null)
        private set
    var migrationVisible by mutableStateOf(false)
        private set

    var releaseAlertSettings by mutableStateOf<ReleaseAlertSettings?>(null)
        private set
    var releaseAlertDesiredSettings by mutableStateOf<ReleaseAlertSettings?>(null)
        private set

    /**
     * The key covers both server and account, so shortcuts cached for one never show for another.
     */
    private fun shortcutKey() = "website-shortcuts-${stableId("$apiBase|$accountId")}"
    private val sourceShortcutLock = Mutex()
    private var token: String? = null

    // Keeps only rows whose url is a bare https host address and whose id has the shortcut form.
    private fun personalSites(rows: JSONArray) = rows.objects().mapNotNull { row ->
        val url = row.optString("url")
        // Unparsable or relative urls have no host and are dropped instead of throwing.
        val host = runCatching { URI(url).host }.getOrNull() ?: return@mapNotNull null
        val id = row.optString("id")
        if (url != "https://$host/" || !Regex("custom-[0-9a-f]{32}").matches(id)) return@mapNotNull null
        SourceSite(
            id = id,
            name = host,
            address = url,
            domain = host,
            shortName = host.removePrefix("www.").take(1).uppercase(),
            accentColor = 0xFF33443AL,
            supportedDomains = setOf(host),
            sourceMode = SourceMode.EXPERIMENTAL,
            subtitle = "Your saved website shortcut.",
            statusLabel = "Personal website",
        )
    }

    /**
     * A missing key reads as "[]", and corrupt stored JSON yields an empty list instead of an
     * error.
     */
    internal fun cachedPersonalSites() = runCatching {
        personalSites(JSONArray(settings.getString(shortcutKey(), "[]")))
    }.getOrDefault(emptyList())

    internal suspend fun accountSites(address: String? = null, remove: String? = null): List<SourceSite> {
        val owner = account?.id ?: throw IllegalStateException("Sign in to manage your sources.")
        // These are captured before locking so the request goes to the server and token current at
        // the call.
        val origin = apiBase
        val key = shortcutKey()
        val bearer = token
        // Holding the lock across request and cache write keeps an older response from overwriting
        // a newer one.
        return sourceShortcutLock.withLock {
            // The account or server may have changed while waiting for the lock or the request.
            check(owner == account?.id && origin == apiBase) { "Check failed." }
            // An address takes precedence over remove; with neither, the list is fetched and only
            // that read is retried.
            val response = when {
                address != null -> api.call(origin, "/sources/personal", "POST", JSONObject().put("address", address), bearer)
                remove != null -> api.call(origin, "/sources/personal/$remove", "DELETE", bearer = bearer)
                else -> api.call(origin, "/sources/personal", bearer = bearer, retry = true)
            } as JSONObject
            val rows = response.getJSONArray("sources")
            // If this fails after a POST or DELETE, the server change stands but the cache is not
            // updated.
            check(owner == account?.id && origin == apiBase) { "Check failed." }
            // Raw rows are cached unfiltered; they are filtered again on every read.
            settings.edit().putString(key, rows.toString()).apply()
            personalSites(rows)
        }
    }

    companion object
}

package com.evtalio.reader.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.ConnectorPhoneResult
import com.evtalio.reader.ConnectorSourceStatus
import com.evtalio.reader.ConnectorStatusCache
import com.evtalio.reader.ConnectorStatusPolicy
import com.evtalio.reader.ConnectorStatusScope
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.source.SourceEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Starts a background check of one source on this phone and records the outcome in screen state.
// Only one check runs at a time; `checking` holds the id of the source being checked.
private fun checkOnPhone(
    scope: CoroutineScope,
    checking: MutableState<String?>,
    error: MutableState<String>,
    context: Context,
    expected: ConnectorStatusScope,
    app: MangaAppController,
    cache: ConnectorStatusCache,
    phoneResults: MutableState<Map<String, ConnectorPhoneResult>>,
    now: MutableLongState,
    status: ConnectorSourceStatus,
) {
    if (checking.value != null || !status.canCheckOnPhone) {
        return
    }
    // Set before launching so a second tap, arriving before the coroutine runs, is rejected by the
    // guard above.
    checking.value = status.source.id
    error.value = ""
    scope.launch {
        try {
            val snapshot = withContext(Dispatchers.IO) { loadSession(context, expected) }
            // A null snapshot means no account id, no stored token, or a token whose fingerprint
            // no longer matches the screen's scope.
            if (snapshot == null || !isCurrent(expected, app, snapshot)) {
                error.value = "Sign in again before checking a source on this phone."
                return@launch
            }
            val engine = SourceEngine(context)
            val result = withContext(Dispatchers.IO) { runPhoneCheck(engine, status, snapshot, app, expected) }
            // A null result means the session or gateway changed during the check, or the source
            // type is unsupported; nothing is saved or shown.
            if (result != null && stillTracked(snapshot, app, status, expected)) {
                withContext(Dispatchers.IO) { saveResult(snapshot, cache, expected, result) }
                // The account or library may have changed while the result was being saved.
                if (stillTracked(snapshot, app, status, expected)) {
                    // Keyed by source id, so a newer result for the same source replaces the older
                    // one.
                    phoneResults.value = phoneResults.value + (result.sourceId to result)
                    now.longValue = System.currentTimeMillis()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate; without this rethrow the generic catch below would
            // swallow it and could show an error for a cancelled check.
            throw e
        } catch (e: Exception) {
            // A failure is reported only while the scope still matches the current account and API
            // base; otherwise it is dropped as stale.
            if (expected.isCurrent(app.account?.id, app.apiBase, true)) {
                error.value = "The phone check could not start. Open source or try again later."
            }
        } finally {
            // Runs after success, early return, failure or cancellation, so `checking` is always
            // cleared and a later check can start.
            checking.value = null
        }
    }
}

private fun loadSession(
    context: Context,
    expected: ConnectorStatusScope,
): AccountSessionSnapshot? {
    val accountId = expected.accountId ?: return null
    val token = AuthStore(context).token() ?: return null
    // The fingerprint is rebuilt from the stored token and the default base URL, so a changed
    // token or account makes it differ.
    if (expected.fingerprint != ConnectorStatusScope.SignedIn(accountId, token, MangaApiClient.DefaultBaseUrl).fingerprint) {
        return null
    }
    return AccountSessionSnapshot(accountId, token, MangaApiClient.DefaultBaseUrl)
}

private fun runPhoneCheck(
    engine: SourceEngine,
    status: ConnectorSourceStatus,
    snapshot: AccountSessionSnapshot,
    controller: MangaAppController,
    scope: ConnectorStatusScope,
): ConnectorPhoneResult? {
    // Evaluated after each check returns, because checks block on IO and the gateway or session
    // token may change meanwhile.
    val isCurrent = { engine.isGatewayCurrent(scope.apiBase) && controller.session?.token == snapshot.token }
    return when (status.source.type) {
        "anilist" -> {
            val report = engine.checkAnimeSourceStatus(status.source.adapterKey, sourceKeyStatus = true)
            if (!isCurrent()) null else ConnectorPhoneResult(status.source.id, ConnectorStatusCache.Surface, report.code, report.ok, report.ok, isSource = true, ok = report.ok)
        }
        "komga" -> {
            val report = engine.checkKomgaSourceStatus(status.source.adapterKey)
            if (!isCurrent()) null else ConnectorPhoneResult(status.source.id, ConnectorStatusCache.Reported, report.code, report.ok, report.ok, isSource = false, ok = report.ok)
        }
        "mangadex" -> {
            val report = engine.checkMangaSourceStatus(status.source.adapterKey, sourceKeyStatus = true)
            if (!isCurrent()) null else ConnectorPhoneResult(status.source.id, ConnectorStatusCache.Surface, report.code, report.ok, report.ok, isSource = true, ok = report.ok)
        }
        "evtalio" -> {
            // Readers get the phone status; other access levels get the source status.
            if (ConnectorStatusPolicy.isReader(controller.currentAccess())) {
                val report = engine.resolveEvtaLioPhoneStatus(snapshot.token, snapshot.evtaLioApiBase(controller.apiBase))
                if (!isCurrent()) null else ConnectorPhoneResult(status.source.id, ConnectorStatusCache.Reported, report.code, report.ok, report.ok, isSource = false, ok = report.ok)
            } else {
                val report = engine.resolveEvtaLioSourceStatus(snapshot.token, snapshot.evtaLioApiBase(controller.apiBase))
                if (!isCurrent()) null else ConnectorPhoneResult(status.source.id, ConnectorStatusCache.Reported, report.code, report.ok, report.ok, isSource = false, ok = report.ok)
            }
        }
        "novel" -> {
            val report = engine.resolveLightNovelStatus(status.source.adapterKey, sourceKeyStatus = true)
            if (!isCurrent()) null else ConnectorPhoneResult(status.source.id, ConnectorStatusCache.Surface, report.code, report.ok, report.ok, isSource = true, ok = report.ok)
        }
        "provider" -> when {
            // Provider sources are dispatched by key suffix; any other suffix yields no result.
            status.source.adapterKey.endsWith(".anime") -> {
                val report = engine.resolveProviderAnimeStatus(status.source.adapterKey, usePackage = true)
                if (!isCurrent()) null else ConnectorPhoneResult(status.source.id, ConnectorStatusCache.Reported, report.code, report.ok, report.ok, isSource = false, ok = report.ok)
            }
            status.source.adapterKey.endsWith(".novel") -> {
                val report = engine.resolveProviderNovelStatus(status.source.adapterKey)
                if (!isCurrent()) null else ConnectorPhoneResult(status.source.id, ConnectorStatusCache.Reported, report.code, report.ok, report.ok, isSource = false, ok = report.ok)
            }
            else -> null
        }
        else -> null
    }
}

private fun saveResult(
    snapshot: AccountSessionSnapshot,
    cache: ConnectorStatusCache,
    scope: ConnectorStatusScope,
    result: ConnectorPhoneResult,
) {
    // Stored under the scope fingerprint, so a result only applies to the account scope it was
    // produced for.
    cache.savePhoneResult(snapshot, prefix = "connectorStatus", scope.fingerprint, result)
}

/**
 * True only while the session is still current and the source is still in the library.
 */
private fun stillTracked(
    snapshot: AccountSessionSnapshot,
    controller: MangaAppController,
    status: ConnectorSourceStatus,
    scope: ConnectorStatusScope,
): Boolean = isCurrent(scope, controller, snapshot) &&
    ConnectorStatusPolicy.librarySourceIds(controller.library).contains(status.source.id)

package com.evtalio.reader.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeConnectorEntry
import com.evtalio.reader.ApiClient
import com.evtalio.reader.ApiException
import com.evtalio.reader.ConnectorStatusCache
import com.evtalio.reader.ConnectorStatusScope
import com.evtalio.reader.ConnectorStatusSnapshot
import com.evtalio.reader.MangaAppController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun refresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    error: MutableState<String>,
    expected: ConnectorStatusScope,
    app: MangaAppController,
    context: Context,
    animeSession: MutableState<AccountSessionSnapshot?>,
    cache: ConnectorStatusCache,
    snapshot: MutableState<ConnectorStatusSnapshot?>,
    cached: MutableState<Boolean>,
    now: MutableLongState,
    animeEntries: MutableState<List<AnimeConnectorEntry>>,
) {
    // The flag is set before launching, so a second call made before the coroutine starts is still
    // rejected.
    if (refreshing.value) return
    refreshing.value = true
    error.value = ""
    scope.launch {
        // Stays null until a session passes the check, so failures while loading the session are
        // never reported by the outer handler.
        var activeSession: AccountSessionSnapshot? = null
        try {
            val session = withContext(Dispatchers.IO) { AccountSessionSnapshot.load(context, expected) }
            if (session == null || !current(expected, app, session)) {
                // Only report the problem while the account this refresh started for is still selected.
                if (expected.isCurrent(app.account?.id, app.apiBase, true)) {
                    error.value = "Sign in again to load connector status."
                }
                return@launch
            }
            activeSession = session
            animeSession.value = session
            val json = ApiClient().call(session.endpoint, "/connector-status", token = session.token)
            val result = withContext(Dispatchers.Default) { ConnectorStatusSnapshot.fromJson(json, expected) }
            // The account can change while the request runs, so the session is checked again after
            // every suspension before any state is touched.
            if (!current(expected, app, session)) return@launch
            withContext(Dispatchers.IO) { cache.save(session, expected, result) }
            // Checked again because saving to the cache suspends.
            if (current(expected, app, session)) {
                snapshot.value = result
                cached.value = false
                now.longValue = System.currentTimeMillis()
            }
            // Anime connector status is optional; a failure here keeps the main snapshot.
            try {
                val animeJson = ApiClient().call(
                    session.endpoint,
                    "/anime/connector-status",
                    token = session.token,
                    maxBytes = 2_097_152,
                    lenient = true,
                )
                val anime = withContext(Dispatchers.Default) { AnimeConnectorEntry.parseList(animeJson, expected) }
                if (current(expected, app, session)) {
                    animeEntries.value = anime
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of the error being
                // swallowed as an optional-data failure.
                throw e
            } catch (e: Exception) {
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (activeSession != null && current(expected, app, activeSession)) {
                error.value = when {
                    e is ApiException && e.code in setOf(401, 403) ->
                        "Sign in again to refresh connector status."
                    e is ApiException && e.code == 404 ->
                        "Connector status is not available from this account service yet."
                    snapshot.value != null ->
                        "Could not reach the status service. Showing the last saved snapshot."
                    else ->
                        "Could not load connector status. Check your connection and try Refresh."
                }
            }
            // Marks the snapshot still on screen as stale rather than clearing it.
            if (activeSession != null && current(expected, app, activeSession) && snapshot.value != null) {
                cached.value = true
            }
        } finally {
            // Clears the flag on every exit, including early returns and cancellation.
            refreshing.value = false
        }
    }
}

/*
 * Draws a searchable grid of anime sources from a catalog the caller supplies, plus a dialog that
 * re-enters the account password. AnimeSourcesContent keeps only the search text. It filters
 * through catalog.search and reports refresh, open and reconnect taps back through its callbacks.
 * AnimeReconnectDialog keeps password, busy and error state locally and runs the suspend reconnect
 * in a coroutine tied to the dialog. It calls connected on success or turns the failure into a
 * message.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtalio.reader.AnimeCatalogPolicy
import com.evtalio.reader.AnimeSource
import com.evtalio.reader.AnimeSourceCatalog
import com.evtalio.reader.ApiException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * A null catalog means no sources are available yet, and loading and feedback then decide which
 * message, if any, stands in for the grid.
 */
@Composable
fun AnimeSourcesContent(
    catalog: AnimeSourceCatalog?,
    loading: Boolean,
    feedback: String,
    onRefresh: () -> Unit,
    onOpen: (AnimeSource) -> Unit,
    onReconnect: (() -> Unit)? = null,
) {
    // Every edit passes through AnimeCatalogPolicy.query before it is stored, so the field shows
    // the policy's result rather than the raw keystrokes. rememberSaveable keeps the text across
    // recreation.
    var query by rememberSaveable { mutableStateOf("") }
    val focus = LocalFocusManager.current
    // Recomputed only when the catalog instance or the query changes, and a null catalog gives an
    // empty list.
    val sources = remember(catalog, query) { catalog?.search(query).orEmpty() }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The weight pushes Refresh to the end of the row, and heading semantics mark the
                // title for screen readers.
                Text("Anime sources", Modifier.weight(1f).semantics { heading() }, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                // Disabled while loading so a refresh cannot be requested again before the current
                // one reports back.
                TextButton(onRefresh, enabled = !loading) { Text("Refresh") }
            }
            Text("Choose a source to search titles and episodes, then play inside EvtaLio. Available sources use our own catalog and player. Video availability can change.", color = muted, fontSize = 12.sp, lineHeight = 19.sp)
            // Filtering already follows each keystroke through the remembered sources, so the IME
            // search action only clears focus to close the keyboard.
            OutlinedTextField(
                query,
                { query = AnimeCatalogPolicy.query(it) },
                Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Find an anime source") },
                shape = RoundedCornerShape(14.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focus.clearFocus() }),
                trailingIcon = { if (query.isNotBlank()) TextButton({ query = "" }) { Text("Clear") } }
            )
            // Counts only sources with nativePlayer, so dimmed sources can appear in the grid but
            // not in the total; with three matches of which one is native, it reads "1 supported
            // source".
            if (catalog != null) Text("${sources.count(AnimeSource::nativePlayer)} supported source${if (sources.count(AnimeSource::nativePlayer) == 1) "" else "s"} · Streaming only", color = muted, fontSize = 11.sp)
            // A polite live region lets screen readers announce new feedback without interrupting.
            if (feedback.isNotBlank()) Text(feedback, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = orange, fontSize = 12.sp, lineHeight = 18.sp)
            // Shown only when the caller passes onReconnect.
            if (onReconnect != null) Button(onReconnect, enabled = !loading) { Text("Reconnect account") }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = orange)
        // The empty state stays hidden while only the feedback message explains a missing catalog.
        if (sources.isEmpty() && (catalog != null || feedback.isBlank())) {
            Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Traced: null catalog while loading gives "Loading sources…", null catalog when
                // idle gives the unavailable text, and a present catalog with no matches gives "No
                // matching sources."
                Text(if (loading && catalog == null) "Loading sources…" else if (catalog == null) "Sources are unavailable right now." else "No matching sources.", fontSize = 16.sp)
                // The hint appears only with a catalog, because only then can an empty list come
                // from the query.
                if (catalog != null) Text("Try a shorter source name.", color = muted, fontSize = 12.sp)
            }
        }
        // Always four columns whatever the width, and weight(1f) gives the grid the remaining
        // height of the outer column.
        LazyVerticalGrid(
            GridCells.Fixed(4),
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Source ids serve as lazy keys, so they must be unique within the list; a duplicate
            // key makes the lazy grid throw.
            items(sources, key = AnimeSource::id) { source ->
                Column(
                    Modifier
                        .alpha(if (source.nativePlayer) 1f else 0.68f)
                        .clickable(onClickLabel = "Open ${source.name}") {
                            // Focus is cleared first so the keyboard closes before onOpen acts;
                            // sources without a native player are still clickable, only drawn at
                            // 0.68 alpha.
                            focus.clearFocus()
                            onOpen(source)
                        }
                        .padding(horizontal = 3.dp, vertical = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A 68 dp circular placeholder stands in for a logo.
                    Box(Modifier.size(68.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surface), contentAlignment = Alignment.Center) {
                        // The directory carries no logo: the name's first letter, or "A" when the
                        // name is empty.
                        Text(source.name.firstOrNull()?.uppercase() ?: "A", fontSize = 22.sp)
                    }
                    Text(source.name, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, lineHeight = 16.sp)
                    // The access label turns orange for sources without a native player, matching
                    // their dimmed tile.
                    Text(
                        source.accessLabel,
                        color = if (source.nativePlayer) muted else orange,
                        fontSize = 9.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Password, busy flag and error use plain remember, so they live only as long as this dialog stays
 * in composition.
 */
@Composable
fun AnimeReconnectDialog(
    email: String,
    reconnect: suspend (String) -> Unit,
    connected: () -> Unit,
    dismiss: () -> Unit,
) {
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // The scope is cancelled when the dialog leaves composition, which also cancels any reconnect
    // still running.
    val scope = rememberCoroutineScope()
    // Ignores repeated submits while a sign-in is in flight or the password is empty.
    fun submit() {
        if (busy.value || password.value.isEmpty()) return
        // busy is set before launching, so a second tap in the same frame already hits the guard
        // above.
        busy.value = true
        error.value = ""
        scope.launch {
            try {
                // The password is read when reconnect starts, and the field is disabled while busy
                // so it cannot change underneath.
                reconnect(password.value)
                // Cleared before connected() so the secret does not stay in state after success.
                password.value = ""
                connected()
            } catch (t: CancellationException) {
                // Cancellation is rethrown so a cancelled sign-in ends quietly instead of showing
                // an error message.
                throw t
            } catch (t: Exception) {
                // Only a 401 whose response code is "invalid_credentials" blames the password. A
                // 429 gets the rate-limit text, and any other failure, including other 401s, gets
                // the generic connection message.
                error.value = if (t is ApiException && t.code == 401 && t.response.optString("code") == "invalid_credentials") "Check your password and try again."
                else if (t is ApiException && t.code == 429) "Too many attempts. Please try again later."
                else "Could not reconnect this account. Check your connection and try again."
            } finally {
                // Runs on success, failure and cancellation, so the buttons and field never stay
                // locked.
                busy.value = false
            }
        }
    }
    // While busy, both an outside tap and Cancel are ignored, so the dialog cannot close
    // mid-request.
    AlertDialog(
        onDismissRequest = { if (!busy.value) dismiss() },
        title = { Text("Reconnect account") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Sign in as $email to keep using Anime on this phone.")
                // The keyboard's Done action goes through submit, so it obeys the same busy and
                // empty-password guard as the button.
                OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value, singleLine = true, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { submit() }))
                if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(::submit, enabled = !busy.value && password.value.isNotEmpty()) { Text(if (busy.value) "Signing in…" else "Sign in") } },
        dismissButton = { TextButton(dismiss, enabled = !busy.value) { Text("Cancel") } }
    )
}

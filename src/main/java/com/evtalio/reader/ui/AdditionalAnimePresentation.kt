// The second copy of AdditionalAnimeScreen from the first commit (session, providerId, initialRequest; it reads a
// rememberCurrentOnRelease declared nowhere), kept out of the build. Its openTitle and refreshLibrary now stand at the
// top level of AdditionalAnimeScreen.kt. Also kept out: AdditionalAnimePlayerFrame and its confirm/dismiss handlers, a
// second player body nothing calls (AdditionalAnimePlayerDialog draws AdditionalAnimePlayerSurface).
package com.evtalio.reader.ui
import android.content.ContextWrapper
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AdditionalAnimeCatalog
import com.evtalio.reader.AdditionalAnimeClient
import com.evtalio.reader.AdditionalAnimePolicy
import com.evtalio.reader.AdditionalAnimeProgressReporter
import com.evtalio.reader.AdditionalAnimeStream
import com.evtalio.reader.AdditionalAnimeSubtitlePolicy
import com.evtalio.reader.AdditionalAnimeTitle
import com.evtalio.reader.AnimeCaptionPolicy
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeExperiencePolicy
import com.evtalio.reader.AnimeHeavenCatalog
import com.evtalio.reader.AnimeHeavenEpisode
import com.evtalio.reader.AnimeHeavenPolicy
import com.evtalio.reader.AnimeHeavenTitle
import com.evtalio.reader.AnimeLibraryChanges
import com.evtalio.reader.AnimeLibraryClient
import com.evtalio.reader.AnimeNativePlaybackPolicy
import com.evtalio.reader.AnimePlaybackPosition
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun AdditionalAnimeScreen(
    session: AccountSessionSnapshot, providerId: String, initialRequest: AnimeContinueRequest? = null
) {
    // The client and the coroutine scope live as long as this composable stays in composition, and
    // the client is created once rather than on every recomposition.
    val client = remember { AdditionalAnimeClient() }
    val scope = rememberCoroutineScope()
    val current by rememberCurrentOnRelease()
    // catalog, title and stream start empty and use plain remember with no keys, so they survive
    // recomposition but are not reset when session or providerId changes.
    var catalog by remember { mutableStateOf<AdditionalAnimeCatalog?>(null) }
    var title by remember { mutableStateOf<AdditionalAnimeTitle?>(null) }
    var stream by remember { mutableStateOf<AdditionalAnimeStream?>(null) }
    // resumeEpisodeId and resumePositionMs start at null and 0 and take nothing from
    // initialRequest here.
    var resumeEpisodeId by remember { mutableStateOf<String?>(null) }
    var resumePositionMs by remember { mutableLongStateOf(0L) }
    // foreground, opening and refreshing all start false.
    var foreground by remember { mutableStateOf(false) }
    var saveGeneration by remember { mutableLongStateOf(0L) }
    var feedback by remember { mutableStateOf("") }
    var opening by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }

}

// Content of the anime episode player frame: the video surface while playback has not failed,
// the playback tools, the opening overlay and the failure message with a reload button.
@Composable
private fun BoxScope.AdditionalAnimePlayerFrame(
    manifestUrl: String,
    canStart: MutableState<Boolean>,
    canPlay: State<() -> Boolean>,
    playbackFailed: MutableState<Boolean>,
    showOpeningOverlay: MutableState<Boolean>,
    videoHost: MutableState<AnimeVideoHost?>,
    playerReady: MutableState<Boolean>,
    errorReported: MutableState<Boolean>,
    resumePosition: MutableLongState,
    playbackState: MutableState<Boolean>,
    sessionKey: State<Any>,
    autoPlay: Boolean,
    selectedEpisodeId: String,
    onBack: () -> Unit,
    stream: AdditionalAnimeStream,
    headers: Map<String, String>,
    session: AccountSessionSnapshot?,
    episodes: List<AdditionalAnimeEpisode>,
    onAction: (AdditionalNativeAction) -> Unit,
    noSubtitles: Boolean,
    reloadKey: State<Any>,
) {
    // The surface is composed only while playbackFailed is false; once a callback sets it, the
    // surface leaves composition and the failure panel below takes its place.
    if (!playbackFailed.value) {
        // The canPlay lambda reads canStart, the newest lambda held in the canPlay State and the
        // failure flag each time it is called, so all three must hold. In onPlaybackError the
        // report runs before either flag changes, so reportPlayback sees the state as it stood
        // when the error arrived. auth is passed only for streams with nativePlayback set, and it
        // is null when session is null.
        AnimeVideoSurface(
            manifestUrl = Uri.parse(manifestUrl),
            playerFrame = Modifier.fillMaxSize(),
            canPlay = {
                canStart.value && canPlay.value() && !playbackFailed.value
            },
            onReady = {
                showOpeningOverlay.value = false
            },
            onPlaybackError = {
                reportPlayback(videoHost, playerReady, errorReported, resumePosition, playbackState, sessionKey, markFailed = true)
                showOpeningOverlay.value = false
                playbackFailed.value = true
            },
            onPlaybackEnded = {
                handlePlaybackEnd(autoPlay, selectedEpisodeId, onBack, playerReady, videoHost, errorReported, resumePosition, playbackState, sessionKey, showOpeningOverlay)
            },
            // The failure message only replaces the player when playback was allowed to start.
            onStartTimeout = {
                reportPlayback(videoHost, playerReady, errorReported, resumePosition, playbackState, sessionKey, markFailed = true)
                if (canStart.value && canPlay.value()) {
                    // A timeout while canStart or canPlay is false still reports, but it leaves
                    // the overlay and the surface in place. In this branch both flags change in
                    // one step, so the overlay and the surface give way to the failure panel
                    // together.
                    showOpeningOverlay.value = false
                    playbackFailed.value = true
                }
            },
            onHostCreated = { created -> videoHost.value = created },
            startPositionMs = stream.resumePositionMs,
            requestHeaders = headers,
            auth = if (stream.nativePlayback == null) null else session?.endpoint,
        )
    }
    // host is read during composition, so storing a new host through onHostCreated recomposes the
    // frame and the tools receive it; until then the tools get null.
    val host = videoHost.value
    // The lambda is keyed on the state holders themselves, not on their values, so it stays the
    // same object while playback state changes; finishPlayback reads the current values only when
    // exitPlayback runs.
    val exitPlayback = remember(videoHost, playerReady, errorReported, resumePosition, playbackState, sessionKey, onBack) {
        {
            finishPlayback(onBack, videoHost, playerReady, errorReported, resumePosition, playbackState, sessionKey)
        }
    }
    AnimePlaybackTools(
        scope = this,
        host = host,
        episodes = episodes,
        selectedEpisodeId = selectedEpisodeId,
        exitPlayback = exitPlayback,
        autoPlay = autoPlay,
        onAction = onAction,
        )

    // These are drawn after the surface and the tools, so in the box the overlay and the failure
    // panel sit above them.
    if (showOpeningOverlay.value) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = Orange)
            Text("Opening episode with English subtitles…", color = Muted, fontSize = 12.sp)
        }
    }
    if (playbackFailed.value) {
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // noSubtitles changes only the wording: when it is set, the message leaves out the
            // subtitles.
            Text(
                if (noSubtitles) {
                    "This episode could not play on this phone. Reload to request a fresh stream."
                } else {
                    "This episode or its English subtitles could not play on this phone. Reload to request a fresh stream."
                },
                color = Muted,
                fontSize = 13.sp,
            )
            // The lambda is remembered inside the failure branch, so it is rebuilt each time the
            // panel re-enters composition and reused in between. reloadPlayer reads canStart and
            // reloadKey through their holders.
            val reload = remember(videoHost, playerReady, errorReported, resumePosition, playbackState, sessionKey, canStart, reloadKey) {
                {
                    reloadPlayer(videoHost, playerReady, errorReported, resumePosition, playbackState, sessionKey, canStart, reloadKey)
                }
            }
            Button(onClick = reload) { Text("Reload stream") }
        }
    }
}

// Small helpers that set or read Compose state, and the confirm and dismiss handlers for the
// player dialog.

private fun handlePlayerConfirm(
    dismissOnConfirm: Boolean,
    confirmedStreamUrl: String?,
    onPlayerConfirm: () -> Unit,
    showLoading: MutableState<Boolean>,
    progressSaveJob: MutableState<Job?>,
    activeOriginalStreamUrl: MutableState<String?>,
    fallbackResumePosition: MutableLongState,
    fallbackStreamUrl: MutableState<String?>,
    currentPositionMs: State<Long>,
    preserveProgressOnHide: MutableState<Boolean>,
) {
    setDialogFlag149(showLoading, true)
    // The report runs with updateContent and rememberProgress both true, after setDialogFlag149 is
    // given showLoading and true; handlePlayerDismiss runs the same report without updateContent.
    AdditionalAnimePlayerDialogReport(
        progressSaveJob,
        showLoading,
        activeOriginalStreamUrl,
        fallbackResumePosition,
        fallbackStreamUrl,
        currentPositionMs,
        updateContent = true,
        rememberProgress = true,
    )
    // preserveProgressOnHide goes to setDialogFlag137 with false only after the report has run.
    setDialogFlag137(preserveProgressOnHide, false)
    // Leave the player only when asked to and a stream was confirmed.
    if (dismissOnConfirm && confirmedStreamUrl != null) {
        onPlayerConfirm()
    }
}

/**
 * Dismissal always reports before calling onPlayerDismiss. It passes only rememberProgress and
 * leaves updateContent at its default, and unlike confirm it neither calls setDialogFlag149 first
 * nor touches preserveProgressOnHide.
 */
private fun handlePlayerDismiss(
    onPlayerDismiss: () -> Unit,
    progressSaveJob: MutableState<Job?>,
    showLoading: MutableState<Boolean>,
    activeOriginalStreamUrl: MutableState<String?>,
    fallbackResumePosition: MutableLongState,
    fallbackStreamUrl: MutableState<String?>,
    currentPositionMs: State<Long>,
) {
    AdditionalAnimePlayerDialogReport(
        progressSaveJob,
        showLoading,
        activeOriginalStreamUrl,
        fallbackResumePosition,
        fallbackStreamUrl,
        currentPositionMs,
        rememberProgress = true,
    )
    onPlayerDismiss()
}

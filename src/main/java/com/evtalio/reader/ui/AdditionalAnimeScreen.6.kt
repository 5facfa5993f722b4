package com.evtalio.reader.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AdditionalAnimeStream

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
    // The surface leaves composition as soon as playbackFailed is true, so it only comes back once
    // that flag is false again.
    if (!playbackFailed.value) {
        // canPlay is checked on each call rather than captured, so it always sees the current
        // canStart, canPlay and playbackFailed values. On error, playback is reported before
        // playbackFailed is set, so the report comes before the surface is dropped.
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
                    // When start was not allowed, the timeout is still reported, but the opening
                    // overlay stays and the surface is kept.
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
    // Reading videoHost here recomposes the tools once onHostCreated stores a host. It is null
    // until then.
    val host = videoHost.value
    // Keyed on the state holders and onBack, so the lambda is only rebuilt if one of them is
    // replaced. Current values are read when it runs.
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

    // Drawn after the tools so the overlay sits above them in the Box.
    if (showOpeningOverlay.value) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = Orange)
            Text("Opening episode with English subtitles…", color = Muted, fontSize = 12.sp)
        }
    }
    if (playbackFailed.value) {
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                if (noSubtitles) {
                    "This episode could not play on this phone. Reload to request a fresh stream."
                } else {
                    "This episode or its English subtitles could not play on this phone. Reload to request a fresh stream."
                },
                color = Muted,
                fontSize = 13.sp,
            )
            // Keyed like exitPlayback, with canStart and reloadKey added because reloadPlayer also
            // takes them.
            val reload = remember(videoHost, playerReady, errorReported, resumePosition, playbackState, sessionKey, canStart, reloadKey) {
                {
                    reloadPlayer(videoHost, playerReady, errorReported, resumePosition, playbackState, sessionKey, canStart, reloadKey)
                }
            }
            Button(onClick = reload) { Text("Reload stream") }
        }
    }
}

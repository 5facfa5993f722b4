/*
 * Plays one episode URL: the video surface comes first, the playback tools go over it, and then
 * either the opening overlay or the failure message is drawn on top. Two url-keyed flags, opening
 * and failed, decide which overlay shows. The surface's callbacks clear opening or set failed, and
 * a failure removes the surface so that only the message and Retry remain. When an episode ends,
 * the next one runs only if autoplay is on and a next label exists.
 */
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.AnimeCaptionCue

/**
 * The video of a connector episode inside AnimeEpisodePlayerFrame: the stream (with the account
 * relay's headers for native playback), the playback tools with the English captions of a softsub
 * stream (a hardsub stream carries them in the picture), the opening overlay and the failure message.
 */
@Composable
internal fun BoxScope.AdditionalAnimePlayerSurface(
    url: String,
    title: String,
    headers: Map<String, String>,
    cues: List<AnimeCaptionCue>,
    hardSubtitle: Boolean,
    hostProvider: () -> AnimeVideoHost?,
    ready: Boolean,
    buffering: Boolean,
    showRedirectHint: Boolean,
    onRetry: () -> Unit,
    resumeMs: Long,
    nextLabel: String?,
    onNext: () -> Unit,
    autoplay: Boolean,
    onAutoplayChange: (Boolean) -> Unit,
    onHost: (AnimeVideoHost) -> Unit = {},
    accountEndpoint: String? = null,
    onFinished: () -> Unit = {},
) {
    // Both flags are keyed on url, so a new url starts over with the overlay shown and no failure.
    // If the url stays the same, a failure stays in place.
    val opening = remember(url) { mutableStateOf(true) }
    val failed = remember(url) { mutableStateOf(false) }
    // key(url) builds a fresh surface for each url, and the surface leaves composition once failed
    // is set.
    if (!failed.value) key(url) {
        // Playback is allowed unless the host exists and reports released. The ready and a later
        // callback only clear opening, the error callback also sets failed, and the end callback
        // runs onFinished and then onNext only when autoplay is on and nextLabel is not null.
        AnimeVideoSurface(
            Uri.parse(url),
            Modifier.fillMaxSize(),
            { hostProvider()?.released != true },
            { opening.value = false },
            { opening.value = false; failed.value = true },
            { onFinished(); if (autoplay && nextLabel != null) onNext() },
            { opening.value = false },
            onHost,
            resumeMs,
            headers,
            accountEndpoint,
        )
    }
    // A hardsub stream gets an empty cue list because its captions are already in the picture.
    // hostProvider() can still be null here before the surface creates a host.
    AnimePlaybackTools(hostProvider(), if (hardSubtitle) emptyList() else cues, nextLabel, onNext, autoplay, onAutoplayChange)
    // The spinner shows only while opening is true and no failure has been seen.
    if (opening.value && !failed.value) Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = orange)
        Text("Opening episode…", color = muted, fontSize = 12.sp)
    }
    // On failure the surface is gone, so Retry relies on onRetry supplying a new url to start
    // playback again.
    if (failed.value) Column(Modifier.align(Alignment.Center).padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("This episode could not continue. Retry to request a fresh source stream.", color = muted, fontSize = 13.sp)
        Button(onRetry) { Text("Retry") }
    }
}

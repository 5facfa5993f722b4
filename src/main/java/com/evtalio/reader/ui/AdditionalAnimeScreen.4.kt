package com.evtalio.reader.ui

import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AdditionalAnimePolicy
import com.evtalio.reader.AdditionalAnimeStream
import com.evtalio.reader.AdditionalAnimeSubtitlePolicy
import com.evtalio.reader.AnimeCaptionPolicy
import com.evtalio.reader.AnimeNativePlaybackPolicy
import kotlinx.coroutines.delay

@Composable
fun AdditionalAnimePlayerDialog(
    stream: AdditionalAnimeStream,
    stillCurrent: () -> Boolean,
    onRetry: () -> Unit,
    onProgress: (Long, Long, Boolean) -> Unit = { _, _, _ -> },
    onDismiss: () -> Unit,
    accountSession: AccountSessionSnapshot? = null,
    nextLabel: String? = null,
    onNext: () -> Unit = {},
    autoplay: Boolean = false,
    onAutoplay: (Boolean) -> Unit = {},
) {
    val provider = AdditionalAnimePolicy.providers[stream.providerId] ?: return
    // The URL check acts only as a gate and its result is discarded; a provider or URL that is not
    // accepted renders nothing.
    AdditionalAnimePolicy.streamUrl(stream.providerId, stream.url) ?: return
    // Hardsub applies only to anistream streams in hardsub mode that carry no subtitle tracks.
    val hardsub = stream.providerId == "anistream" &&
        stream.subtitleMode == "hardsub" &&
        stream.subtitles.isEmpty()
    // English subtitle track, normalized to WebVTT.
    val vtt = remember(stream) {
        stream.subtitles.firstOrNull { it.language == "en" }
            ?.let { AdditionalAnimeSubtitlePolicy.normalizedVtt(it.vtt) }
    }
    // Renders nothing unless the stream is hardsub, or softsub with an English track that
    // normalizes to VTT.
    if (!hardsub && (stream.subtitleMode != "softsub" || vtt == null)) return
    val cues = remember(vtt) {
        vtt?.let(AnimeCaptionPolicy::parse).orEmpty()
    }
    val native = stream.nativePlayback
    val playbackUrl = native?.url ?: stream.url
    // Native playback is only allowed for the owner's current session.
    val headers = when {
        native == null -> emptyMap()
        // Returning here, or when authorization yields null, renders no player at all.
        accountSession == null || accountSession.user.id != stream.ownerId || !accountSession.isCurrent() -> return
        else -> AnimeNativePlaybackPolicy.authorization(
            playbackUrl, accountSession.endpoint, accountSession.token,
        ) ?: return
    }
    // Long-running effects read these holders, so they see the newest callbacks without
    // restarting.
    val stillCurrentState = rememberUpdatedState(stillCurrent)
    val dismiss = rememberUpdatedState(onDismiss)
    val retry = rememberUpdatedState(onRetry)
    val progress = rememberUpdatedState(onProgress)
    val context = LocalContext.current
    // Keyed on stream, so switching streams resets all playback and reporting state.
    val active = remember(stream) { mutableStateOf(true) }
    val buffering = remember(stream) { mutableStateOf(true) }
    val saving = remember(stream) { mutableStateOf(false) }
    val playerRef = remember(stream) { mutableStateOf<AnimeVideoHost?>(null) }
    val lastSample = remember(stream) { mutableStateOf<Pair<Long, Long>?>(null) }
    val played = remember(stream) { mutableStateOf(false) }
    val lastSent = remember(stream) { mutableStateOf<Pair<Long, Long>?>(null) }
    val lastSentAt = remember(stream) { mutableLongStateOf(0L) }
    // Walks the context wrappers to find the hosting lifecycle.
    val lifecycle = remember(context) {
        // The walk stops after 20 contexts, which bounds a deep or looping wrapper chain.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .take(20)
            .filterIsInstance<LifecycleOwner>()
            .firstOrNull()
            ?.lifecycle
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Stopping the host lifecycle closes the player just as the close button does.
                leave(playerRef, played, lastSample, lastSentAt, lastSent, progress, active, dismiss)
            }
        }
        lifecycle?.addObserver(observer)
        onDispose {
            lifecycle?.removeObserver(observer)
        }
    }
    // Closes the player once this stream is no longer the current one.
    LaunchedEffect(stream) {
        // The first check waits 200 ms, then the check repeats every 200 ms until the stream stops
        // being current.
        delay(200L)
        while (true) {
            if (!stillCurrentState.value()) {
                leave(playerRef, played, lastSample, lastSentAt, lastSent, progress, active, dismiss)
                return@LaunchedEffect
            }
            delay(200L)
        }
    }
    // Polls the video view and reports watch progress.
    LaunchedEffect(stream, playerRef.value) {
        delay(250L)
        var wasPlaying = false
        while (true) {
            val player = playerRef.value?.takeUnless { it.released }
            val videoView = player?.video
            if (videoView != null) {
                // A failing read counts as not playing instead of ending the loop.
                val isPlaying = runCatching { videoView.isPlaying }.getOrDefault(false)
                if (isPlaying) {
                    val position = runCatching { videoView.currentPosition }.getOrDefault(0)
                    if (position > 0 && stillCurrentState.value()) {
                        // The first positive position passes force = true.
                        val firstPlay = !played.value
                        played.value = true
                        report(playerRef, played, lastSample, lastSentAt, lastSent, progress, force = firstPlay)
                    }
                } else if (wasPlaying) {
                    report(playerRef, played, lastSample, lastSentAt, lastSent, progress, force = true)
                }
                // Left unchanged while no video view exists, so a pause across a detach is still
                // seen.
                wasPlaying = isPlaying
            }
            delay(250L)
        }
    }
    AnimeEpisodePlayerFrame(
        title = stream.title,
        episodeLabel = stream.episodeLabel,
        onClose = { leave(playerRef, played, lastSample, lastSentAt, lastSent, progress, active, dismiss) },
        onReload = { reload(playerRef, played, lastSample, lastSentAt, lastSent, progress, active, retry) },
        name = provider.name,
    ) {
        AdditionalAnimePlayerSurface(
            url = playbackUrl,
            title = stream.title,
            headers = headers,
            cues = cues,
            hardSubtitle = hardsub,
            hostProvider = { playerRef.value },
            ready = saving.value,
            buffering = buffering.value,
            showRedirectHint = false,
            onRetry = { reload(playerRef, played, lastSample, lastSentAt, lastSent, progress, active, retry) },
            resumeMs = stream.resumeMs,
            nextLabel = nextLabel,
            onNext = onNext,
            autoplay = autoplay,
            onAutoplayChange = onAutoplay,
        )
    }
}

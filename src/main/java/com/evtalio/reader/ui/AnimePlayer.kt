/*
 * Plays a catalog video stream in a full-screen dialog, and lets it play only while a
 * caller-supplied liveness check holds and the hosting lifecycle is resumed. AnimePlayerDialog
 * resolves a playable URL and keeps preparing, failed and status state for each attempt. It
 * renders AnimeVideoSurface keyed by item id and attempt counter, so every retry builds a fresh
 * surface and host. AnimeVideoSurface starts its AnimeVideoHost only when eligibility allows,
 * stops it on dispose or on lifecycle pause or stop, and reports outcomes back through callbacks.
 * A polling loop dismisses the dialog once the liveness check turns false.
 */
package com.evtalio.reader.ui

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.evtalio.reader.AnimeCatalogPolicy
import com.evtalio.reader.AnimeClassic
import com.evtalio.reader.AnimePlaybackEligibility
import kotlinx.coroutines.delay

/**
 * Embeds an AnimeVideoHost and drives it from effects. Callers learn of readiness, failure,
 * completion or a forced stop only through the callbacks, and onCreated fires once each time a new
 * host is built.
 */
@Composable
fun AnimeVideoSurface(
    uri: Uri,
    modifier: Modifier,
    stillCurrent: () -> Boolean,
    onReady: () -> Unit,
    onFailure: () -> Unit,
    onFinished: () -> Unit,
    onStopped: () -> Unit,
    onCreated: (AnimeVideoHost) -> Unit = {},
    initialPositionMs: Long = 0L,
    httpHeaders: Map<String, String> = emptyMap(),
    accountEndpoint: String? = null,
) {
    val context = LocalContext.current
    // The host and the eligibility checks read these holders rather than the parameters. A
    // recomposition with new lambdas therefore reaches running playback without restarting the
    // effects.
    val canStillPlay = rememberUpdatedState(stillCurrent)
    val ready = rememberUpdatedState(onReady)
    val fail = rememberUpdatedState(onFailure)
    val finish = rememberUpdatedState(onFinished)
    val stop = rememberUpdatedState(onStopped)
    // A new host is built only when uri, headers or endpoint change by equality. An equal but new
    // header map keeps the existing host, and onCreated runs inside remember, so it runs once per
    // build.
    val host = remember(uri, httpHeaders, accountEndpoint) {
        AnimeVideoHost(context).also(onCreated)
    }
    // Walk the wrapped context chain to find the hosting lifecycle owner.
    val lifecycle = remember(context) {
        // generateSequence ends when baseContext is not a ContextWrapper, and take(20) bounds the
        // walk. If no LifecycleOwner appears in those contexts, lifecycle is null and the resumed
        // check below always passes.
        generateSequence<Context>(context) { (it as? ContextWrapper)?.baseContext }
            .take(20)
            .filterIsInstance<LifecycleOwner>()
            .firstOrNull()
            ?.lifecycle
    }
    // Built from two checks: the caller's liveness, and a lifecycle that is null or at least
    // RESUMED. It is rebuilt with each new host, so an interrupt on an old host does not carry
    // over.
    val eligibility = remember(host, lifecycle) {
        AnimePlaybackEligibility(
            { canStillPlay.value() },
            {
                lifecycle == null || lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            },
        )
    }

    // The factory hands back the remembered host, so the view on screen is the same object that
    // the effects below play and stop.
    key(host) {
        AndroidView(
            factory = { host },
            modifier = modifier,
        )
    }

    // Restarts when host or uri change, and onDispose stops the previous host before the next run
    // begins.
    DisposableEffect(host, uri) {
        if (eligibility.canStart()) {
            host.play(
                uri,
                eligibility::canStart,
                { ready.value() },
                { fail.value() },
                { finish.value() },
                initialPositionMs,
                httpHeaders,
                accountEndpoint,
            )
        } else {
            // When playback may not start, for example while the activity is paused, the host is
            // stopped and onStopped is reported. The dialog shows this as a background stop with a
            // retry button.
            host.stop()
            stop.value()
        }
        onDispose {
            host.stop()
        }
    }

    DisposableEffect(host, lifecycle) {
        // Pause or stop first interrupts eligibility, so the canStart reference passed to play now
        // answers for the interrupted state. It then stops the host and reports onStopped.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                eligibility.interrupt()
                host.stop()
                stop.value()
            }
        }
        lifecycle?.addObserver(observer)
        onDispose {
            // Removing the observer on dispose keeps a discarded host from being stopped or
            // reported by later lifecycle events.
            lifecycle?.removeObserver(observer)
        }
    }
}

/**
 * Shows one catalog item full screen with title, video, credits and source actions. It renders
 * nothing when the item has no playable URL, but it still dismisses itself once stillCurrent turns
 * false.
 */
@Composable
fun AnimePlayerDialog(
    item: AnimeClassic,
    stillCurrent: () -> Boolean,
    onCredits: () -> Unit,
    onSource: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Recomputed only when the stream URL or mime changes. A null result means this item cannot be
    // played here.
    val url = remember(item.streamUrl, item.streamMime) {
        AnimeCatalogPolicy.streamUrl(
            item.streamUrl,
            item.streamMime,
        )
    }
    val liveOwner = rememberUpdatedState(stillCurrent)
    // The retry counter resets to 0 for each new item id.
    val attempt = remember(item.id) { mutableIntStateOf(0) }
    // These states are keyed by the attempt, so a retry from 0 to 1 recreates them as
    // preparing=true, failed=false and an empty status, and each attempt starts clean.
    val preparing = remember(item.id, attempt.intValue) { mutableStateOf(true) }
    val failed = remember(item.id, attempt.intValue) { mutableStateOf(false) }
    val status = remember(item.id, attempt.intValue) { mutableStateOf("") }

    // Checks liveness every 500 ms and calls onDismiss the first time it is false. If the owner is
    // already gone, the dialog closes after about 500 ms. A new item id restarts the loop.
    LaunchedEffect(item.id) {
        delay(500)
        while (liveOwner.value()) {
            delay(500)
        }
        onDismiss()
    }
    // The early return comes after the LaunchedEffect, so the dismissal watcher still runs for
    // items without a URL.
    if (url == null) {
        return
    }

    // Turning off the platform width and decor fitting lets the dialog cover the whole screen. The
    // safeDrawing padding below keeps the content clear of system bars and cutouts.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .semantics {
                    paneTitle = "Anime player"
                },
            color = Color.Black,
            contentColor = Color(0xFFF4F5EE),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            item.title,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 17.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            "Wikimedia Commons · ${item.durationLabel}",
                            color = muted,
                            fontSize = 11.sp,
                        )
                    }
                    TextButton(
                        onClick = onDismiss,
                    ) { Text("Close") }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // Changing the id or the attempt disposes the old surface, whose effect stops
                    // its host, and composes a new one with fresh remembered state, so a retry
                    // gets a new AnimeVideoHost.
                    key(item.id, attempt.intValue) {
                        AnimeVideoSurface(
                            uri = Uri.parse(url),
                            modifier = Modifier.fillMaxSize(),
                            stillCurrent = { liveOwner.value() },
                            onReady = {
                                preparing.value = false
                                status.value = ""
                            },
                            onFailure = {
                                preparing.value = false
                                failed.value = true
                                status.value =
                                    "This stream could not play on this device. Try again or open its source page."
                            },
                            onFinished = {
                                status.value = "Finished."
                            },
                            onStopped = {
                                preparing.value = false
                                failed.value = true
                                status.value =
                                    "Playback stopped while EvtaLio was in the background."
                            },
                        )
                    }
                    // The spinner overlays the video until onReady, onFailure or onStopped sets
                    // preparing to false.
                    if (preparing.value) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            CircularProgressIndicator(color = orange)
                            Text("Opening source stream…", color = muted, fontSize = 13.sp)
                        }
                    }
                    if (failed.value) {
                        Column(
                            modifier = Modifier.padding(22.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(status.value, color = muted, fontSize = 13.sp)
                            // A retry is allowed only while the owner is still live. Incrementing
                            // attempt re-keys the surface and resets the per-attempt state.
                            Button(onClick = {
                                if (liveOwner.value()) attempt.intValue += 1
                            }) { Text("Try Again") }
                        }
                    }
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ink)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        item.creator,
                        color = muted,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(item.rights.label, color = green, fontSize = 12.sp)
                    // Status text appears here only when there is no failure, because failure
                    // messages already show in the video overlay.
                    if (status.value.isNotBlank() && !failed.value) {
                        Text(status.value, color = muted, fontSize = 12.sp)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        TextButton(onClick = onCredits) { Text("Credits") }
                        TextButton(onClick = onSource) { Text("Source") }
                    }
                }
            }
        }
    }
}

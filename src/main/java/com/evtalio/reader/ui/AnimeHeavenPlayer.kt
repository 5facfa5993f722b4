/*
 * Plays one anime episode in a dialog, trying a ladder of validated MP4 sources in order and
 * moving to the next source when one fails. AnimeHeavenPlayerDialog checks the ladder and keeps
 * the attempt index, player host and progress state. It polls the player to confirm that playback
 * has started, then reports throttled progress. Progress is force-saved on every way out: close,
 * retry, next, pause or stop events, the stream no longer being current, and disposal.
 * AnimeEpisodePlayerFrame draws the dialog around the video and handles fullscreen, screen
 * orientation and the system bars.
 */
package com.evtalio.reader.ui

import android.app.Activity
import android.content.ContextWrapper
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.evtalio.reader.AnimeHeavenAttemptResult
import com.evtalio.reader.AnimeHeavenMedia
import com.evtalio.reader.AnimeHeavenPlaybackAttempts
import com.evtalio.reader.AnimeHeavenPolicy
import com.evtalio.reader.AnimeHeavenStream
import com.evtalio.reader.AnimePlaybackPosition
import kotlinx.coroutines.delay
import kotlin.sequences.filterIsInstance
import kotlin.sequences.firstOrNull
import kotlin.sequences.generateSequence
import kotlin.sequences.take

/**
 * Draws nothing at all when the stream's ladder fails validation. onProgress receives position,
 * duration and a completed flag. Each surface callback acts only when controller.current returns
 * true for the attempt that created it.
 */
@Composable
fun AnimeHeavenPlayerDialog(
    stream: AnimeHeavenStream,
    stillCurrent: () -> Boolean,
    onRetry: () -> Unit,
    resumePositionMs: Long = 0L,
    onProgress: (Long, Long, Boolean) -> Unit = { _, _, _ -> },
    nextLabel: String? = null,
    onNext: () -> Unit = {},
    autoplay: Boolean = false,
    onAutoplay: (Boolean) -> Unit = {},
    onDismiss: () -> Unit
) {
    // Only a ladder of distinct, policy-approved MP4 sources led by the primary stream is played.
    val attemptMedia = remember(stream) {
        // The ladder is accepted only if all of these hold: it has 1 to 8 entries, the first
        // equals the primary url and mime, no URL repeats, and every entry is video/mp4 with a
        // non-null policy URL for this episode. For example, a 9-entry ladder or one with a
        // repeated URL makes the whole composable return early.
        val streams = stream.streams
        val validLadder = streams.size in 1..8 &&
            streams.first() == AnimeHeavenMedia(stream.url, stream.mime) &&
            streams.map(AnimeHeavenMedia::url).distinct().size == streams.size &&
            streams.all { media ->
                media.mime == "video/mp4" &&
                    AnimeHeavenPolicy.streamUrl(media.url, stream.episodeId) != null
            }
        if (validLadder) streams else null
    } ?: return
    // Keyed on stream, so a new stream gets a fresh controller sized to its ladder and starts
    // again at attempt 0.
    val controller = remember(stream) {
        AnimeHeavenPlaybackAttempts(attemptMedia.size)
    }
    // Picks which ladder entry is shown. After a media error it is set only from controller.index.
    val attemptIndex = remember(stream) { mutableIntStateOf(0) }
    // The updated-state holders let the long-running effects and stored callbacks call the latest
    // lambdas without restarting.
    val activeState = rememberUpdatedState(stillCurrent)
    val dismiss = rememberUpdatedState(onDismiss)
    val retry = rememberUpdatedState(onRetry)
    val saveProgress = rememberUpdatedState(onProgress)
    val context = LocalContext.current
    val loading = remember(stream) { mutableStateOf(true) }
    val playbackFailed = remember(stream) { mutableStateOf(false) }
    val player = remember(stream) { mutableStateOf<AnimeVideoHost?>(null) }
    // The last sampled (position, duration) pair. It is also the start position given to each new
    // surface, so a backup source resumes where the failed one stopped rather than at
    // resumePositionMs.
    val latestPosition = remember(stream) { mutableStateOf<Pair<Long, Long>?>(null) }
    // The host that has been seen actually playing. Samples from any other host are ignored unless
    // they report completion.
    val progressPlayer = remember(stream) { mutableStateOf<AnimeVideoHost?>(null) }
    // Stays false until real playback is observed, so a player that never starts cannot overwrite
    // saved progress with early positions.
    val playbackProven = remember(stream) { mutableStateOf(false) }
    val lastSavedPosition = remember(stream) { mutableStateOf<Pair<Long, Long>?>(null) }
    val lastProgressWriteAt = remember(stream) { mutableLongStateOf(0L) }

    // Samples the active player and forwards the position, throttled to one write per 10 s unless forced.
    fun reportProgress(completed: Boolean = false, force: Boolean = false) {
        // Sampling takes place only from an unreleased host. That host must be the proven one, or
        // the call must be a completion. Exceptions thrown while reading the video count as no
        // sample.
        val activePlayer = player.value
        val live = activePlayer?.takeIf { !it.released }?.video
            ?.takeIf { activePlayer === progressPlayer.value || completed }
            ?.let { video ->
                runCatching {
                    AnimePlaybackPosition.sample(video.currentPosition.toLong(), video.duration.toLong(), completed)
                }.getOrNull()
            }
        // Example of throttling: playback is proven and the last write was 9 s ago, so an unforced
        // call returns below. At 10 s the write goes through, unless the pair equals the last
        // saved one.
        if (live != null && (playbackProven.value || completed)) latestPosition.value = live
        val readyToSave = latestPosition.value ?: return
        if (!playbackProven.value && !completed) return
        val elapsed = SystemClock.elapsedRealtime() - lastProgressWriteAt.longValue
        if (!force && !completed && elapsed < 10_000) return
        // Skips resending an unchanged pair, such as from a paused player. A completion is always
        // sent.
        if (readyToSave == lastSavedPosition.value && !completed) return
        lastSavedPosition.value = readyToSave
        lastProgressWriteAt.longValue = SystemClock.elapsedRealtime()
        saveProgress.value(readyToSave.first, readyToSave.second, completed)
    }
    fun leaveAfterSavingProgress() {
        // The save runs first, while the player is still active, and only then is the controller
        // stopped and the dialog dismissed.
        reportProgress(force = true)
        controller.stop()
        dismiss.value.invoke()
    }
    fun requestFreshStream() {
        // Takes the same save-then-stop order as leaving, but asks the caller for a fresh stream
        // instead of dismissing.
        reportProgress(force = true)
        controller.stop()
        retry.value.invoke()
    }

    // Walks at most 20 levels of the ContextWrapper chain to find a LifecycleOwner. If none is
    // found, no lifecycle observer is attached.
    val lifecycle = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .take(20)
            .filterIsInstance<LifecycleOwner>()
            .firstOrNull()
            ?.lifecycle
    }
    // A pause or stop of the host saves progress and closes the player. Disposal, including a
    // change of stream, makes one final forced save and stops the controller.
    DisposableEffect(lifecycle, stream) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP)
                leaveAfterSavingProgress()
        }
        lifecycle?.addObserver(observer)
        onDispose {
            lifecycle?.removeObserver(observer)
            reportProgress(force = true)
            controller.stop()
        }
    }
    // Checks every 200 ms whether this stream is still current. The first time it is not, the
    // player saves, dismisses and ends this loop.
    LaunchedEffect(stream) {
        while (true) {
            delay(200)
            if (!activeState.value()) {
                leaveAfterSavingProgress()
                return@LaunchedEffect
            }
        }
    }
    // Restarts whenever the player host changes. Every 250 ms it reads the playing state and
    // position, treating any exception as not playing at position 0.
    LaunchedEffect(stream, player.value) {
        var lastPlaying = false
        while (true) {
            delay(250)
            val activePlayer = player.value
            if (activePlayer != null && !activePlayer.released) {
                val playing = runCatching {
                    activePlayer.video.isPlaying
                }.getOrDefault(false)
                val currentPosition = runCatching {
                    activePlayer.video.currentPosition
                }.getOrDefault(0)
                // Playing at a position above 0 while still current proves playback and adopts
                // this host. The first sample from a newly adopted host is forced past the 10 s
                // throttle.
                if (playing && currentPosition > 0 && activeState.value()) {
                    val playerChanged = progressPlayer.value !== activePlayer
                    playbackProven.value = true
                    progressPlayer.value = activePlayer
                    reportProgress(force = playerChanged)
                } else if (lastPlaying && !playing) {
                    reportProgress(force = true)
                }
                lastPlaying = playing
            }
        }
    }
    AnimeEpisodePlayerFrame(
        title = stream.title,
        episodeLabel = stream.episodeLabel,
        onClose = { leaveAfterSavingProgress() },
        onRetry = { requestFreshStream() }
    ) {
        // Read once, so every lambda below captures the attempt number it was created for.
        val currentAttempt = attemptIndex.intValue
        if (!playbackFailed.value) {
            // Keying on attempt and URL makes a new surface for each attempt rather than reusing
            // the previous player.
            key(currentAttempt, attemptMedia[currentAttempt].url) {
                // The callbacks, in order, do this: report whether this attempt is current, clear
                // the spinner, route media errors through the controller, handle completion, end
                // playback with a failure, and receive the player host. The last argument is the
                // start position.
                AnimeVideoSurface(
                    Uri.parse(attemptMedia[currentAttempt].url),
                    Modifier.fillMaxSize(),
                    { controller.current(currentAttempt, activeState.value()) },
                    {
                        if (controller.current(currentAttempt, activeState.value())) loading.value = false
                    },
                    {
                        // ADVANCED saves progress, shows the spinner again and moves to
                        // controller.index, which recomposes with the next URL. EXHAUSTED shows
                        // the failure panel. IGNORED changes nothing.
                        when (controller.mediaError(currentAttempt, activeState.value())) {
                            AnimeHeavenAttemptResult.ADVANCED -> {
                                reportProgress(force = true)
                                loading.value = true
                                playbackFailed.value = false
                                attemptIndex.intValue = controller.index
                            }
                            AnimeHeavenAttemptResult.EXHAUSTED -> {
                                reportProgress(force = true)
                                loading.value = false
                                playbackFailed.value = true
                            }
                            AnimeHeavenAttemptResult.IGNORED -> Unit
                        }
                    },
                    {
                        // Completion marks playback as proven and adopts the current host, so the
                        // completed sample is taken from it. Autoplay moves on only when a next
                        // episode label exists.
                        if (controller.current(currentAttempt, activeState.value())) {
                            playbackProven.value = true
                            progressPlayer.value = player.value
                            reportProgress(completed = true, force = true)
                            loading.value = false
                            if (autoplay && nextLabel != null) onNext()
                        }
                    },
                    {
                        // Progress is saved before the currency check, so it is kept even when
                        // this callback belongs to a stale attempt.
                        reportProgress(force = true)
                        if (controller.current(currentAttempt, activeState.value())) {
                            controller.stop()
                            loading.value = false
                            playbackFailed.value = true
                        }
                    },
                    { player.value = it },
                    latestPosition.value?.first ?: resumePositionMs
                )
            }
        }
        // The playback tools always get the current host. Going to the next episode force-saves
        // progress first.
        AnimePlaybackTools(
            player.value,
            nextLabel = nextLabel,
            onNext = {
                reportProgress(force = true)
                onNext()
            },
            autoplay = autoplay,
            onAutoplay = onAutoplay
        )
        // The spinner text switches to the backup message once any attempt after the first is
        // running.
        if (loading.value) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(color = orange)
                Text(
                    if (attemptIndex.intValue > 0) "Connecting to backup server…"
                    else "Opening episode…",
                    color = muted,
                    fontSize = 12.sp
                )
            }
        }
        // Shown once every source is exhausted or playback has failed. Retry saves progress, stops
        // the controller and asks for a fresh stream.
        if (playbackFailed.value) {
            Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                Text("This episode could not continue. Retry to request a fresh source stream.",
                    color = muted, fontSize = 13.sp)
                androidx.compose.material3.Button(
                    {
                        requestFreshStream()
                    }
                ) { Text("Retry") }
            }
        }
    }
}

/**
 * Draws the dialog around the video: a header with title, fullscreen toggle and Close, the content
 * box, and a footer with Retry. Fullscreen hides the system bars and requests sensor landscape.
 * Leaving fullscreen, or disposal, restores the requested orientation saved beforehand, unless the
 * activity is finishing.
 */
@Composable
fun AnimeEpisodePlayerFrame(
    title: String,
    episodeLabel: String,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    providerLabel: String? = "AnimeHeaven",
    content: @Composable BoxScope.() -> Unit
) {
    val context = LocalContext.current
    // Same 20-level wrapper walk, here looking for an Activity. When none is found, no fullscreen
    // button is shown and orientation is never changed.
    val activity = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .take(20)
            .filterIsInstance<Activity>()
            .firstOrNull()
    }
    val landscape = LocalConfiguration.current.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    // Captured once per activity, before any fullscreen request changes it.
    val originalOrientation = remember(activity) { activity?.requestedOrientation }
    val fullscreen = remember { androidx.compose.runtime.mutableStateOf(false) }
    DisposableEffect(activity, originalOrientation) {
        onDispose {
            if (activity != null && originalOrientation != null && !activity.isFinishing)
                activity.requestedOrientation = originalOrientation
        }
    }
    val exitFullscreen = {
        fullscreen.value = false
        if (activity != null && originalOrientation != null && !activity.isFinishing)
            activity.requestedOrientation = originalOrientation
    }
    // Back or an outside dismiss leaves fullscreen first, and only closes the player when not in
    // fullscreen.
    Dialog(
        onDismissRequest = { if (fullscreen.value) exitFullscreen() else onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        val dialogView = LocalView.current
        // With no dialog window, the system bars are left alone.
        val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
        // Runs again each time fullscreen toggles. Turning fullscreen on hides all system bars,
        // which a swipe can reveal briefly. Turning it off or disposing restores the previous bar
        // behavior and visibility.
        DisposableEffect(dialogWindow, dialogView, fullscreen.value) {
            if (dialogWindow == null || !fullscreen.value) return@DisposableEffect onDispose {}
            val controller = WindowCompat.getInsetsController(dialogWindow, dialogView)
            val insets = ViewCompat.getRootWindowInsets(dialogView)
            val statusBars = WindowInsetsCompat.Type.statusBars()
            val navigationBars = WindowInsetsCompat.Type.navigationBars()
            val captionBar = WindowInsetsCompat.Type.captionBar()
            // Bars shown before going fullscreen; status and navigation bars count as shown when insets are unknown.
            val wasVisible = (if (insets == null || insets.isVisible(statusBars)) statusBars else 0) or
                (if (insets == null || insets.isVisible(navigationBars)) navigationBars else 0) or
                (if (insets != null && insets.isVisible(captionBar)) captionBar else 0)
            // Example: status bars visible and navigation bars hidden gives wasVisible =
            // statusBars and wasHidden = the other system bars. On dispose, status bars are shown
            // again and the rest are hidden.
            val wasHidden = WindowInsetsCompat.Type.systemBars() and wasVisible.inv()
            val previousBehavior = controller.systemBarsBehavior
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
            onDispose {
                controller.systemBarsBehavior = previousBehavior
                controller.show(wasVisible)
                controller.hide(wasHidden)
            }
        }
        // Enabled only in fullscreen, where back exits fullscreen instead of closing.
        BackHandler(enabled = fullscreen.value) { exitFullscreen() }
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black,
            contentColor = Color.White
        ) {
            // Safe-drawing padding is dropped in fullscreen, so the video can run edge to edge.
            Column(
                Modifier.fillMaxSize().let { modifier ->
                    if (fullscreen.value) modifier else modifier.windowInsetsPadding(WindowInsets.safeDrawing)
                }
            ) {
                if (!fullscreen.value) {
                    // Landscape tightens the padding and keeps the title to one line.
                    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = if (landscape) 2.dp else 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(title, fontSize = if (landscape) 15.sp else 17.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = if (landscape) 1 else 2, overflow = TextOverflow.Ellipsis)
                            Text("$episodeLabel · $providerLabel", color = muted, fontSize = 12.sp)
                        }
                        if (activity != null)
                            // Entering fullscreen also requests sensor landscape. The orientation
                            // is restored only through exitFullscreen or disposal.
                            IconButton({ fullscreen.value = true;
                                activity.requestedOrientation = android.content.pm.ActivityInfo
                                    .SCREEN_ORIENTATION_SENSOR_LANDSCAPE }) {
                                Text("⛶")
                            }
                        TextButton(onClose) { Text("Close") }
                    }
                }
                // The video box takes all the height left over. In fullscreen its close button is
                // padded clear of display cutouts.
                Box(Modifier.fillMaxWidth().weight(1f).background(Color.Black), contentAlignment = Alignment.Center) {
                    content()
                    if (fullscreen.value) {
                        IconButton({ exitFullscreen() }, Modifier.align(Alignment.TopEnd)
                            .windowInsetsPadding(WindowInsets.displayCutout).padding(12.dp)
                            .background(Color.Black.copy(alpha = .55f), CircleShape)) { Text("✕") }
                    }
                }
                if (!fullscreen.value) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = if (landscape) 0.dp else 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The footer appears only outside fullscreen, so Retry is hidden while in
                        // fullscreen.
                        Text("Source: $providerLabel · Online only", modifier = Modifier.weight(1f),
                            color = muted, fontSize = 11.sp)
                        TextButton(onRetry) { Text("Retry") }
                    }
                }
            }
        }
    }
}

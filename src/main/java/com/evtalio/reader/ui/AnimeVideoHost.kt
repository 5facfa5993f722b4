/*
 * Hosts a VideoView with a media controller in a black frame and runs one playback session at a
 * time, publishing counters and Compose state about it. play installs the prepared, error and
 * completion listeners before it sets the source. The prepared callback then captures the
 * MediaPlayer, records the decoded size, applies the stored speed, seeks, starts and may begin
 * polling for subtitles. attachEnglishSubtitles must run before preparation for that polling to
 * happen, and stop clears the subtitle flags, so it is needed again for each session. After
 * release, play and attachEnglishSubtitles throw, while seekBy, playbackSpeed and pause do
 * nothing.
 */
package com.evtalio.reader.ui

import android.content.Context
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evtalio.reader.AnimeNativePlaybackPolicy
import com.evtalio.reader.AnimePlaybackPosition
import java.io.ByteArrayInputStream

class AnimeVideoHost(context: Context) : FrameLayout(context) {
    val video = VideoView(context)
    /**
     * Counts only show requests that leave the controller visible, as Compose state so observers
     * recompose.
     */
    private val controls = object : MediaController(context) {
        override fun show(timeout: Int) {
            super.show(timeout)
            if (isShowing) controlsShown += 1
        }
    }
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Kept across sessions because stop does not reset it, so each new prepare reapplies the last
     * accepted speed.
     */
    private var speed = 1.0F
    /**
     * Pending subtitle poll, kept so stop can remove it from the view's message queue.
     */
    private var subtitlePicker: Runnable? = null
    var released = false
        private set
    var englishSubtitleAttached = false
        private set
    var englishSubtitleSelected = false
        private set
    var usesAuthenticatedRelay = false
        private set
    var sourceRequests = 0
        private set
    var preparedCallbacks = 0
        private set
    var controlsShown by mutableIntStateOf(0)
        private set
    var decodedWidth by mutableIntStateOf(0)
        private set
    var decodedHeight by mutableIntStateOf(0)
        private set

    var buffering by mutableStateOf(false)
        private set

    init {
        setBackgroundColor(Color.BLACK)
        addView(video, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        controls.setAnchorView(this)
        video.setMediaController(controls)
    }

    fun play(
        uri: Uri,
        stillCurrent: () -> Boolean,
        onReady: () -> Unit,
        onFailure: () -> Unit,
        onFinished: () -> Unit,
        initialPositionMs: Long = 0L,
        httpHeaders: Map<String, String> = emptyMap(),
        accountEndpoint: String? = null,
    ) {
        check(!released)
        // A stale request tears down the current playback instead of starting a new one.
        if (!stillCurrent()) return stop()
        val targetUrl = uri.toString()
        // A null result is treated as a refusal and reported through onFailure before any listener
        // or source is set.
        val playbackHeaders = AnimeNativePlaybackPolicy.requestHeaders(
            targetUrl,
            accountEndpoint,
            httpHeaders,
        ) ?: return onFailure()
        video.setOnPreparedListener { player ->
            preparedCallbacks += 1
            mediaPlayer = player
            decodedWidth = player.videoWidth
            decodedHeight = player.videoHeight
            buffering = false
            player.setOnVideoSizeChangedListener { _, width, height ->
                decodedWidth = width
                decodedHeight = height
            }
            video.setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> buffering = true
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> buffering = false
                }
                false
            }
            // If the speed cannot be applied, the failure is ignored so playback still starts at
            // the default rate.
            runCatching { player.playbackParams = player.playbackParams.setSpeed(speed) }
            // Preparation is asynchronous, so the host may have been released or the request
            // superseded in the meantime.
            if (released || !stillCurrent()) return@setOnPreparedListener stop()
            val resumeAt = AnimePlaybackPosition.resume(initialPositionMs, video.duration.toLong())
            if (resumeAt > 0) video.seekTo(resumeAt)
            video.start()
            controls.show(3500)
            onReady()
            // Runs only if subtitles were attached before preparation finished.
            if (englishSubtitleAttached) {
                // Poll until the English WebVTT track can be selected, up to 30 tries.
                var attempts = 0
                // Reposts itself every 100 ms. attempts is incremented before the comparison, so
                // the 30th failed run reports onFailure, about 2.9 s after the first run.
                val picker = object : Runnable {
                    override fun run() {
                        // A stale or released session ends the polling silently, without calling
                        // onFailure.
                        if (released || !stillCurrent()) return
                        val selected = runCatching {
                            val index = player.trackInfo.indexOfFirst { track ->
                                track.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE &&
                                    track.language == "en" &&
                                    track.format?.getString(MediaFormat.KEY_MIME) == "text/vtt"
                            }
                            if (index >= 0) {
                                player.selectTrack(index)
                                // The selection counts only if the player then reports the same
                                // index as its selected subtitle track.
                                player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) == index
                            } else {
                                false
                            }
                        }.getOrDefault(false)
                        if (selected) {
                            englishSubtitleSelected = true
                            subtitlePicker = null
                        } else if (++attempts < 30) {
                            video.postDelayed(this, 100)
                        } else {
                            subtitlePicker = null
                            onFailure()
                        }
                    }
                }
                subtitlePicker = picker
                video.post(picker)
            }
        }
        // Returning true marks the error as handled, so VideoView does not also call the
        // completion listener.
        video.setOnErrorListener { _, _, _ -> if (!released) onFailure(); true }
        video.setOnCompletionListener { if (!released) onFinished() }
        // A request that went stale while the listeners were being installed leaves them in place
        // but sets no source.
        if (!stillCurrent()) return
        sourceRequests += 1
        // The session counts as relayed whenever the policy produced any headers.
        usesAuthenticatedRelay = playbackHeaders.isNotEmpty()
        if (playbackHeaders.isEmpty()) video.setVideoURI(uri) else video.setVideoURI(uri, playbackHeaders)
    }

    fun seekBy(seconds: Int) {
        if (released) return
        runCatching {
            val duration = video.duration
            // An unknown duration skips the seek. For example, at 5000 ms with seconds = -10 the
            // target of -5000 is clamped to 0.
            if (duration > 0) video.seekTo((video.currentPosition + seconds * 1000).coerceIn(0, duration))
        }
    }

    fun playbackSpeed(value: Float): Boolean {
        // Only these five speeds are accepted.
        if (value !in setOf(0.75F, 1.0F, 1.25F, 1.5F, 2.0F) || released) return false
        // Needs a player captured by the prepared callback; before that, or after stop, the call
        // returns false.
        val player = mediaPlayer ?: return false
        return runCatching {
            val wasPlaying = video.isPlaying
            player.playbackParams = player.playbackParams.setSpeed(value)
            // Setting a non-zero speed on a paused MediaPlayer resumes playback, so the paused
            // state is restored. speed is stored only when the whole block succeeds.
            if (!wasPlaying) video.pause()
            speed = value
            true
        }.getOrDefault(false)
    }

    fun pause() {
        if (!released) runCatching { video.pause() }
    }

    fun attachEnglishSubtitles(vtt: ByteArray) {
        // Accepts 1 to 524288 bytes of WebVTT and throws otherwise or after release.
        check(!released && vtt.size in 1..524288)
        // Further attachments are ignored until stop clears the flag.
        if (englishSubtitleAttached) return
        video.addSubtitleSource(
            ByteArrayInputStream(vtt),
            MediaFormat.createSubtitleFormat("text/vtt", "en").apply {
                // Marked as default and autoselect so the player may pick it up without a manual
                // selection.
                setInteger(MediaFormat.KEY_IS_DEFAULT, 1)
                setInteger(MediaFormat.KEY_IS_AUTOSELECT, 1)
            },
        )
        englishSubtitleAttached = true
    }

    fun stop() {
        // The poll is removed first so it cannot run against the torn-down player.
        subtitlePicker?.let(video::removeCallbacks)
        subtitlePicker = null
        englishSubtitleAttached = false
        englishSubtitleSelected = false
        controls.hide()
        mediaPlayer = null
        buffering = false
        runCatching { video.stopPlayback() }
        // Clears the source. released is left unchanged, so play can start a new session
        // afterwards.
        video.setVideoURI(null)
    }

    fun release() {
        if (released) return
        // Set before stop so that late callbacks see the host as released and skip onFailure and
        // onFinished.
        released = true
        stop()
        video.setOnPreparedListener(null)
        video.setOnErrorListener(null)
        video.setOnCompletionListener(null)
        video.setMediaController(null)
        removeAllViews()
    }
}

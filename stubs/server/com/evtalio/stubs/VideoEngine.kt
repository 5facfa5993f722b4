// Stand-in (not the app's code) for the phone's video engine, which Robolectric lacks: its VideoView only records the
// address it is given, and its MediaPlayer knows no media. With this shadow of VideoView (the start command's
// @Config) Android's own VideoView runs, on a surface that exists once the view is given a stream, and drives
// Robolectric's MediaPlayer, which plays by the looper clock (position, seek, completion). What a phone's engine
// does while preparing is done here: the stream is fetched with the request's headers off the main thread, and its
// duration and picture size are read from it (MP4: mvhd and tkhd; WebM: the Segment Info's Duration and TimecodeScale
// and the video track's PixelWidth and PixelHeight; HLS: the variant's RESOLUTION and the sum of its #EXTINF). A failed
// fetch or a stream with no duration is the player's error (MEDIA_ERROR_IO), as on a phone. Its MediaPlayer
// (VideoEngine.Player, registered beside it) keeps the PlaybackParams' speed and pitch it is given and answers them
// back (a fresh player's are 1.0); the playing position, and so the completion, moves at that speed by the looper clock.
package com.evtalio.stubs

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceHolder
import android.widget.VideoView
import java.io.DataInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlin.math.ceil
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(VideoView::class)
class VideoEngine : ShadowSurfaceView() {
    @RealObject private lateinit var view: VideoView
    private var surface = false

    @Implementation
    protected fun setVideoURI(uri: Uri?, headers: Map<String, String>?) {
        // Every player waits for this engine's preparation (a negative preparation delay).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(0, -1) }
        if (uri != null && !surface) {
            surface = true
            fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(fakeSurfaceHolder as SurfaceHolder) }
        }
        reflector(RealVideoView::class.java, view).setVideoURI(uri, headers)
        val player = ReflectionHelpers.getField<MediaPlayer?>(view, "mMediaPlayer") ?: return
        if (uri != null && shadowOf(player).state == ShadowMediaPlayer.State.PREPARING) prepare(player, uri.toString(), headers.orEmpty())
    }

    private fun prepare(player: MediaPlayer, url: String, headers: Map<String, String>) {
        val main = Handler(Looper.getMainLooper())
        thread(isDaemon = true, name = "video-engine") {
            val media = runCatching { probe(url, headers) }
            main.post {
                val shadow = shadowOf(player)
                // Stopped, released or given another stream meanwhile.
                if (shadow.state != ShadowMediaPlayer.State.PREPARING || ReflectionHelpers.getField<Any?>(view, "mMediaPlayer") !== player) return@post
                media.onSuccess { (duration, width, height) ->
                    // Its completion comes at the stream's end.
                    ReflectionHelpers.setField(shadow, "mediaInfo", ShadowMediaPlayer.MediaInfo(duration, -1))
                    ReflectionHelpers.setField(shadow, "videoWidth", width)
                    ReflectionHelpers.setField(shadow, "videoHeight", height)
                    ReflectionHelpers.getField<MediaPlayer.OnVideoSizeChangedListener?>(player, "mOnVideoSizeChangedListener")
                        ?.onVideoSizeChanged(player, width, height)
                    shadow.invokePreparedListener()
                }.onFailure { shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO) }
            }
        }
    }

    @ForType(VideoView::class)
    private interface RealVideoView {
        @Direct fun setVideoURI(uri: Uri?, headers: Map<String, String>?)
    }

    /** Robolectric's MediaPlayer, which has no playback params, with the speed it is given. */
    @Implements(MediaPlayer::class)
    class Player : ShadowMediaPlayer() {
        private var speed = 1f
        private var pitch = 1f

        @Implementation
        protected fun getPlaybackParams(): PlaybackParams = PlaybackParams().setSpeed(speed).setPitch(pitch)

        @Implementation
        protected fun setPlaybackParams(params: PlaybackParams) {
            // Played so far at the old speed, on from here at the new one; a paused player stays paused.
            val playing = isReallyPlaying
            if (playing) doStop()
            speed = params.speed
            pitch = params.pitch
            if (playing) doStart()
        }

        /** Robolectric's position is the offset at the last start plus the clock's time since; that time counts at the
         *  speed, up to the stream's end. */
        override fun getCurrentPositionRaw(): Int {
            if (!isReallyPlaying) return super.getCurrentPositionRaw()
            val since = SystemClock.uptimeMillis() - ReflectionHelpers.getField<Long>(this, "startTime")
            return (ReflectionHelpers.getField<Int>(this, "startOffset") + (since * speed).toInt()).coerceAtMost(durationRaw)
        }

        /** The next playback event (the completion) comes once the media time to it has played at the speed. */
        override fun postEventDelayed(e: MediaEvent, delay: Long) {
            val playback = e === ReflectionHelpers.getField<Any?>(this, "nextPlaybackEvent")
            super.postEventDelayed(e, if (playback) ceil(delay / speed).toLong() else delay)
        }
    }

    /** A stream's duration in ms and its picture width and height. */
    data class Media(val duration: Int, val width: Int, val height: Int)

    companion object {
        fun probe(url: String, headers: Map<String, String>): Media {
            val body = fetch(url, headers)
            if (String(body.copyOf(minOf(7, body.size))) == "#EXTM3U") return playlist(url, String(body), headers)
            return mp4(body) ?: webm(body) ?: throw IOException("No media the engine can read at $url")
        }

        private fun fetch(url: String, headers: Map<String, String>): ByteArray {
            val connection = URL(url).openConnection() as HttpURLConnection
            headers.forEach(connection::setRequestProperty)
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            try {
                if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $url")
                return connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        }

        /** HLS: a master playlist names its variants (RESOLUTION); a media playlist lists its segments (#EXTINF). */
        private fun playlist(url: String, text: String, headers: Map<String, String>): Media {
            val lines = text.lines().map(String::trim)
            val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF:") }
            if (variant >= 0) {
                val size = Regex("RESOLUTION=(\\d+)x(\\d+)").find(lines[variant])?.groupValues
                val next = lines.drop(variant + 1).first { it.isNotEmpty() && !it.startsWith("#") }
                val target = URL(URL(url), next).toString()
                val media = playlist(target, String(fetch(target, headers)), headers)
                return if (size == null) media else media.copy(width = size[1].toInt(), height = size[2].toInt())
            }
            val seconds = lines.filter { it.startsWith("#EXTINF:") }.sumOf { it.removePrefix("#EXTINF:").substringBefore(',').toDouble() }
            if (seconds <= 0.0) throw IOException("An empty playlist at $url")
            return Media((seconds * 1000).toInt(), 0, 0)
        }

        /** WebM (EBML): the Segment Info's Duration (a float in TimecodeScale ns, 1 ms unless given) and the first video
         *  track's PixelWidth and PixelHeight. */
        private fun webm(body: ByteArray): Media? {
            fun number(at: Int, size: Int) = (0 until size).fold(0L) { value, i -> value shl 8 or (body[at + i].toLong() and 0xFF) }
            if (body.size < 4 || number(0, 4) != 0x1A45DFA3L) return null
            var scale = 1_000_000L
            var length = -1.0
            var width = 0
            var height = 0
            fun walk(from: Int, to: Int) {
                var at = from
                while (at < to) {
                    // An element's ID keeps its length marker, its size drops it; the first byte's leading zeros give the length.
                    val idLength = Integer.numberOfLeadingZeros(body[at].toInt() and 0xFF) - 23
                    val id = number(at, idLength)
                    val sizeLength = Integer.numberOfLeadingZeros(body[at + idLength].toInt() and 0xFF) - 23
                    val payload = at + idLength + sizeLength
                    val end = minOf(to.toLong(), payload + (number(at + idLength, sizeLength) and (1L shl 7 * sizeLength) - 1)).toInt()
                    when (id) {
                        // Segment, Info, Tracks, TrackEntry, Video.
                        0x18538067L, 0x1549A966L, 0x1654AE6BL, 0xAEL, 0xE0L -> walk(payload, end)
                        0x2AD7B1L -> scale = number(payload, end - payload)
                        0x4489L -> length = if (end - payload == 4) Float.fromBits(number(payload, 4).toInt()).toDouble() else Double.fromBits(number(payload, 8))
                        0xB0L -> if (width == 0) width = number(payload, end - payload).toInt()
                        0xBAL -> if (height == 0) height = number(payload, end - payload).toInt()
                    }
                    at = end
                }
            }
            walk(0, body.size)
            return if (length > 0) Media((length * scale / 1_000_000).toInt(), width, height) else null
        }

        /** MP4: the movie header's duration (mvhd, in its timescale) and the first picture track's size (tkhd). */
        private fun mp4(body: ByteArray): Media? {
            var duration = -1
            var width = 0
            var height = 0
            fun walk(from: Int, to: Int) {
                var at = from
                while (at + 8 <= to) {
                    val data = DataInputStream(body.inputStream(at, to - at))
                    val size = data.readInt()
                    val type = String(body, at + 4, 4)
                    if (size < 8 || at + size > to) return
                    val payload = at + 8
                    when (type) {
                        "moov", "trak" -> walk(payload, at + size)
                        "mvhd" -> DataInputStream(body.inputStream(payload, size - 8)).run {
                            val version = readInt() ushr 24
                            skipBytes(if (version == 1) 16 else 8)
                            val scale = readInt()
                            val length = if (version == 1) readLong() else readInt().toLong() and 0xFFFFFFFFL
                            if (scale > 0) duration = (length * 1000 / scale).toInt()
                        }
                        "tkhd" -> if (width == 0) DataInputStream(body.inputStream(at + size - 8, 8)).run {
                            width = readInt() ushr 16
                            height = readInt() ushr 16
                        }
                    }
                    at += size
                }
            }
            walk(0, body.size)
            return if (duration > 0) Media(duration, width, height) else null
        }
    }
}

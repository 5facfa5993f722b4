/*
 * Remembers a vertical scroll offset per key in private SharedPreferences and restores it when
 * that key is opened. Scroll changes are written after a 500 ms pause. A restore retries every 150
 * ms, up to 30 tries, until the content is tall enough. A touch down or an already nonzero scroll
 * abandons the restore. Stored values include topShift, so a saved offset stays valid when a later
 * open uses a different layoutTopShift.
 */
package com.evtalio.reader.ui

import android.content.Context
import android.content.SharedPreferences
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.content.edit
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class SourceReaderWebView(context: Context) : WebView(context) {
    private val positions by lazy {
        context.getSharedPreferences("evtalio-source-reader-position", Context.MODE_PRIVATE)
    }
    private var positionKey: String? = null
    private var topShift = 0
    private var restoreOffset: Int? = null
    private var restoreAttempts = 0
    private var changedOffset: Int? = null
    private val savePosition = Runnable { writePosition() }

    // Retries until the page content is tall enough to scroll to the saved offset.
    private val restorePosition = object : Runnable {
        override fun run() {
            val target = restoreOffset ?: return
            if (scrollY != 0) {
                restoreOffset = null
                return
            }
            // The largest reachable offset is scroll range minus view height; for example, a range
            // of 5000 with a height of 1200 allows targets up to 3800.
            val reached = height > 0 && computeVerticalScrollRange() - height >= target
            if (reached) {
                scrollTo(0, target)
                restoreOffset = null
            } else if (--restoreAttempts > 0) {
                postDelayed(this, 150)
            } else {
                restoreOffset = null
            }
        }
    }
    private val mangaHubLayout by lazy {
        context.assets.open("mangahub-reader-layout.js").bufferedReader().use { it.readText() }
    }

    /**
     * Resumes with the script's result parsed as an integer and clamped at 0; a null or
     * non-numeric result gives 0.
     */
    suspend fun setMangaHubLayout(hideWebsiteChrome: Boolean): Int = suspendCancellableCoroutine { continuation ->
        evaluateJavascript("$mangaHubLayout($hideWebsiteChrome)") { result ->
            if (continuation.isActive) continuation.resume(result?.toIntOrNull()?.coerceAtLeast(0) ?: 0)
        }
    }
    fun openPosition(key: String, layoutTopShift: Int) {
        // Reopening the same key with the same shift keeps the current position and any pending
        // restore.
        if (positionKey == key && topShift == layoutTopShift) return
        closePosition()
        positionKey = key
        topShift = layoutTopShift
        // For example, a stored 900 with shift 100 gives a restore target of 800; a result of 0
        // schedules no restore.
        val saved = (positions.getInt(key, 0) - topShift).coerceAtLeast(0)
        if (saved > 0 && scrollY == 0) {
            restoreOffset = saved
            restoreAttempts = 30
            post(restorePosition)
        }
    }
    fun closePosition() {
        cancelRestore()
        removeCallbacks(savePosition)
        writePosition()
        positionKey = null
    }
    override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
        super.onScrollChanged(left, top, oldLeft, oldTop)
        // Scroll changes are ignored while a restore is pending, so the restore's own scrollTo is
        // not saved as a user position.
        if (positionKey != null && restoreOffset == null && top != oldTop) {
            changedOffset = top.coerceAtLeast(0)
            removeCallbacks(savePosition)
            postDelayed(savePosition, 500)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) cancelRestore()
        return super.onTouchEvent(event)
    }

    private fun cancelRestore() {
        removeCallbacks(restorePosition)
        restoreOffset = null
    }

    private fun writePosition() {
        val key = positionKey ?: return
        val offset = changedOffset ?: return
        changedOffset = null
        positions.edit {
            // An offset of 0 deletes the entry rather than storing just topShift.
            if (offset == 0) remove(key) else putInt(key, offset + topShift)
        }
    }
}

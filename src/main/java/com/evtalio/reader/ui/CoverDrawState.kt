package com.evtalio.reader.ui

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Holds the displayed cover image; showing the same bitmap again skips the state write.
 */
internal class CoverDrawState(initial: Bitmap?) {
    private var current: Bitmap? = initial
    var image: ImageBitmap? by mutableStateOf(initial?.asImageBitmap())
        private set

    fun show(bitmap: Bitmap?) {
        // Identity check: the same instance, or null twice, returns before the state write, so
        // readers of image are not invalidated.
        if (current === bitmap) return
        current = bitmap
        image = bitmap?.asImageBitmap()
    }
}

package com.evtalio.reader.ui

import androidx.compose.foundation.ScrollState

// Scroll to the pinch-derived horizontal offset, then clear the pending pan unless it was replaced meanwhile.
internal suspend fun scrollToPinchPan(
    pan: ReaderPinchPan,
    horizontal: ScrollState,
    pinchPan: androidx.compose.runtime.MutableState<ReaderPinchPan?>
) {
    horizontal.scrollTo(pan.offset)
    // Keeps a different pan that was set while scrollTo was suspended, so that pan can still drive
    // its own scroll.
    if (pinchPan.value == pan) pinchPan.value = null
}

/*
 * Pointer handler that consumes vertical drag input within its own area, one gesture at a time.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes upward moves before touch slop, then every move of the vertical drag.
internal val entryDialogPointerHandler = PointerInputEventHandler {
    awaitEachGesture {
        // With requireUnconsumed false, a down already consumed by a child still starts the
        // gesture.
        val down = awaitFirstDown(requireUnconsumed = false)
        val drag = awaitVerticalTouchSlopOrCancellation(down.id) { change, delta ->
            if (delta < 0f) change.consume()
        }
        // Null means the pointer lifted or the gesture was consumed before slop was reached, so no
        // drag follows.
        if (drag != null) {
            verticalDrag(drag.id) { change -> change.consume() }
        }
    }
}

/*
 * Detects a single-pointer leftward swipe on the home screen and calls the current
 * navigateToLibrary callback when the finger lifts. homeScreenSwipeHandler converts 64dp to pixels
 * and runs swipeToLibrary once per gesture; the callback is read through State at release, so it
 * may change without rebuilding the handler.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// A mostly horizontal leftward swipe past the threshold opens the library.
private suspend fun AwaitPointerEventScope.swipeToLibrary(
    threshold: Float,
    navigateToLibrary: State<() -> Unit>,
) {
    val down = awaitFirstDown(false)
    var trackingSwipe = false
    while (true) {
        val event = awaitPointerEvent()
        // Zero or several changes, another pointer, or an event already consumed elsewhere ends
        // the gesture without navigating.
        val change = event.changes.singleOrNull() ?: return
        if (change.id != down.id || change.isConsumed) return
        val totalDelta = change.position - down.position
        if (!trackingSwipe && totalDelta.getDistance() >= viewConfiguration.touchSlop) {
            // Past touch slop, leftward travel must exceed 1.5 times vertical travel: dx -30, dy
            // 25 gives 30 ≤ 37.5, so tracking stops.
            if (-totalDelta.x <= abs(totalDelta.y) * 1.5f) return
            trackingSwipe = true
        }
        if (trackingSwipe) {
            change.consume()
            if (!change.pressed && -totalDelta.x >= threshold && -totalDelta.x > abs(totalDelta.y) * 1.5f) {
                navigateToLibrary.value()
            }
        }
        if (!change.pressed) return
    }
}

internal fun homeScreenSwipeHandler(
    navigateToLibrary: State<() -> Unit>,
): PointerInputEventHandler = PointerInputEventHandler {
    val threshold = 64.dp.toPx()
    awaitEachGesture {
        swipeToLibrary(
            threshold = threshold,
            navigateToLibrary = navigateToLibrary,
        )
    }
}

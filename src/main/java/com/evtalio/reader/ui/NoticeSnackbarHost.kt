/*
 * Shows snackbars from a SnackbarHostState, drawing each one as a Snackbar that follows a vertical
 * drag and then either dismisses or returns to place when released. Each drag delta goes through
 * DownwardNoticeGesture. The value its drag returns becomes the vertical offset, and its finish
 * result decides whether the snackbar is dismissed. Otherwise a 160 ms animation brings the offset
 * back to zero. Remembered state is keyed on the current SnackbarData, so each new snackbar starts
 * with a fresh gesture, offset and settle job.
 */
package com.evtalio.reader.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun NoticeSnackbarHost(
    state: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    SnackbarHost(
        hostState = state,
        modifier = modifier,
        snackbar = { DownwardDismissSnackbar(it) },
    )
}

/**
 * A Snackbar dismissed by pulling down.
 */
@Composable
private fun DownwardDismissSnackbar(data: SnackbarData) {
    val density = LocalDensity.current
    // Converts 48 dp to pixels at the current density, for example 96 px at density 2, and hands
    // that to the gesture as its distance.
    val dismissDistancePx = with(density) { 48.dp.toPx() }
    // Keyed on data and distance, so a new snackbar or a density change gets a new gesture object.
    val gesture = remember(data, dismissDistancePx) {
        DownwardNoticeGesture(dismissDistancePx)
    }
    val offsetY = remember(data) { mutableFloatStateOf(0f) }
    val settlement = remember(data) { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Cancels any running settle job before launching another, so two animations never write
    // offsetY at the same time.
    fun settle() {
        settlement.value?.cancel()
        gesture.cancel()
        settlement.value = scope.launch {
            animate(
                initialValue = offsetY.floatValue,
                targetValue = 0f,
                animationSpec = tween(durationMillis = 160),
            ) { value, _ -> offsetY.floatValue = value }
        }
    }

    Snackbar(
        snackbarData = data,
        modifier = Modifier
            .offset { IntOffset(0, offsetY.floatValue.roundToInt()) }
            .semantics { dismiss { data.dismiss(); true } }
            .pointerInput(data, dismissDistancePx) {
                // The start of each drag cancels leftover settling and resets the offset, so every
                // drag begins from rest.
                detectVerticalDragGestures(
                    onDragStart = {
                        settlement.value?.cancel()
                        gesture.cancel()
                        offsetY.floatValue = 0f
                    },
                    onDragEnd = {
                        if (gesture.finish()) {
                            // When finish returns true the snackbar is dismissed directly, with no
                            // return animation.
                            data.dismiss()
                        } else {
                            settle()
                        }
                    },
                    onDragCancel = { settle() },
                    onVerticalDrag = { change, delta ->
                        offsetY.floatValue = gesture.drag(delta)
                        if (offsetY.floatValue > 0f) {
                            // Only a positive, downward offset consumes the change, so other moves
                            // are left unconsumed for other pointer handlers.
                            change.consume()
                        }
                    },
                )
            },
    )
}

/*
 * Shows a black end-of-chapter bar with an optional next-chapter button and a read-mode button.
 * When the bar is visible and the countdown is on, an effect ticks a five-second counter shown on
 * the button label, then calls onNext once. A shared flag records that advancing already happened,
 * whether by timer or by tap, and blocks further countdowns until the bar is hidden.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
internal fun ReaderChapterEnd(
    modifier: Modifier,
    visible: Boolean,
    canContinue: Boolean,
    shouldCountDown: Boolean,
    onNext: () -> Unit,
    onHide: () -> Unit,
) {
    var countdownSeconds by remember { mutableIntStateOf(5) }
    var triggeredAutoAdvance by remember { mutableStateOf(false) }
    // Lets the effect call the newest onNext after its delays without restarting the countdown.
    val currentOnNext by rememberUpdatedState(onNext)
    // Counts down once per second and advances to the next chapter when it reaches zero.
    LaunchedEffect(visible, shouldCountDown, triggeredAutoAdvance) {
        // Hiding the bar is the only place the flag is cleared, so the next showing can count down
        // again.
        if (!visible) triggeredAutoAdvance = false
        countdownSeconds = 5
        if (!visible || !shouldCountDown || triggeredAutoAdvance) return@LaunchedEffect
        while (countdownSeconds > 0) {
            delay(1_000)
            countdownSeconds -= 1
        }
        // Setting this key restarts the effect, which resets the counter to 5 and then returns
        // early.
        triggeredAutoAdvance = true
        currentOnNext()
    }

    Box(
        modifier = modifier
            .background(Color.Black)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (canContinue) {
                // Setting the flag changes an effect key, cancelling any running countdown so a
                // tap is not followed by a timed onNext.
                Button(
                    onClick = remember(onNext) { { triggeredAutoAdvance = true; onNext() } },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = orange,
                        contentColor = ink,
                    ),
                ) {
                    // With the countdown on, this reads Next in 5 down to Next in 1, then Next
                    // chapter.
                    Text(
                        if (shouldCountDown && !triggeredAutoAdvance && countdownSeconds > 0) {
                            "Next in $countdownSeconds"
                        } else {
                            "Next chapter"
                        },
                    )
                }
            }
            OutlinedButton(onClick = onHide) {
                Text("Read mode")
            }
        }
    }
}

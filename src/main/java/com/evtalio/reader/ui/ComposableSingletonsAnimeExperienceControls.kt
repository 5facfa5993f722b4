/*
 * Holds fixed labels and titles as top-level composable lambdas; those with a RowScope receiver
 * fit row-based slots such as button content, the rest fit plain composable slots.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas that capture no local state, created once and shared by the
 * anime experience controls instead of being rebuilt on every recomposition.
 */
val closeButtonContent: @Composable RowScope.() -> Unit = {
  Text("Close")
}

/**
 * Lacking a RowScope receiver, this and the settings title can fill slots that expect a plain
 * composable lambda.
 */
val reportSavedContent: @Composable () -> Unit = {
  Text("Report saved")
}

val retryTitleButtonContent: @Composable RowScope.() -> Unit = {
  Text("Retry title", fontSize = 12.sp)
}

val reportProblemButtonContent: @Composable RowScope.() -> Unit = {
  Text("Report problem", fontSize = 12.sp)
}

/**
 * The escape is the Unicode minus sign rather than an ASCII hyphen; the slower label uses the same
 * character.
 */
val rewind10sButtonContent: @Composable RowScope.() -> Unit = {
  Text("\u221210s", fontSize = 12.sp)
}

val forward10sButtonContent: @Composable RowScope.() -> Unit = {
  Text("+10s", fontSize = 12.sp)
}

val nextButtonContent: @Composable RowScope.() -> Unit = {
  Text("Next \u203a", fontSize = 12.sp)
}

/**
 * Labels without a fontSize take their size from the surrounding text style, unlike the 12 sp
 * labels above.
 */
val doneButtonContent: @Composable RowScope.() -> Unit = {
  Text("Done")
}

val playbackSettingsTitleContent: @Composable () -> Unit = {
  Text("Playback settings")
}

val slowerButtonContent: @Composable RowScope.() -> Unit = {
  Text("\u22120.5s")
}

val resetButtonContent: @Composable RowScope.() -> Unit = {
  Text("Reset")
}

val fasterButtonContent: @Composable RowScope.() -> Unit = {
  Text("+0.5s")
}

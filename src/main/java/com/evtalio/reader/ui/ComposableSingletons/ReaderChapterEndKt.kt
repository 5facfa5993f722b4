/*
 * Keeps the chapter-end "Hide" label as one shared RowScope composable, built once and reused. Its
 * text is set to white instead of taking a color from its surroundings.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

internal object `ComposableSingletons$ReaderChapterEndKt` {
  internal val `lambda$_2006823287`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    key = -2006823287,
    tracked = false,
    block = @Composable { _: RowScope ->
      Text(text = "Hide", color = Color.White)
    }
  ) as (@Composable RowScope.() -> Unit)
}

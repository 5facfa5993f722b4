/*
 * Holds the FAQ screen's fixed text slots as composable lambdas, each built once when the object
 * is first used and then shared by every caller. Those with a RowScope receiver fit button-style
 * content slots. The others are plain composable slots for labels and hints.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$MobileFaqScreenKt` {
  /**
   * Button label slot. The RowScope receiver is ignored, so the text lays out the same whatever
   * row arrangement the caller sets.
   */
  internal val `lambda$_1328108161`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    key = -1328108161,
    tracked = false,
    block = @Composable { _: RowScope ->
      Text(text = "Close")
    }
  ) as (@Composable RowScope.() -> Unit)

  internal val `lambda$1360178918`: @Composable (() -> Unit) = composableLambdaInstance(
    key = 1360178918,
    tracked = false,
    block = @Composable {
      Text(text = "Search Android help")
    }
  ) as (@Composable () -> Unit)

  internal val `lambda$_1109152601`: @Composable (() -> Unit) = composableLambdaInstance(
    key = -1109152601,
    tracked = false,
    block = @Composable {
      Text(text = "Downloads, bookmarks, recovery\u2026", fontSize = 13.sp)
    }
  ) as (@Composable () -> Unit)

  /**
   * A 12.sp label, smaller than the other button labels here.
   */
  internal val `lambda$_732139135`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    key = -732139135,
    tracked = false,
    block = @Composable { _: RowScope ->
      Text(text = "Clear", fontSize = 12.sp)
    }
  ) as (@Composable RowScope.() -> Unit)

  internal val `lambda$_13429883`: @Composable (() -> Unit) = composableLambdaInstance(
    key = -13429883,
    tracked = false,
    block = @Composable {
      // The count is read from MobileFaqContent.questions each time this runs, so 12 questions
      // gives "All topics (12)".
      Text(text = "All topics (${MobileFaqContent.questions.size})")
    }
  ) as (@Composable () -> Unit)

  internal val `lambda$1620122099`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    key = 1620122099,
    tracked = false,
    block = @Composable { _: RowScope ->
      Text(text = "Reset search & topic")
    }
  ) as (@Composable RowScope.() -> Unit)

  internal val `lambda$_578583207`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    key = -578583207,
    tracked = false,
    block = @Composable { _: RowScope ->
      Text(text = "Ask for help")
    }
  ) as (@Composable RowScope.() -> Unit)
}

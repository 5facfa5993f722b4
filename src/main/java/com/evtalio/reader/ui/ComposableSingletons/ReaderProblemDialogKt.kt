/*
 * Holds two shared composable slots for the loading-problem dialog, each built once and reused: a
 * RowScope button label and a plain text slot.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$ReaderProblemDialogKt` {
  /**
   * The receiver is unused, so the label renders the same in any row.
   */
  internal val `lambda$_1457089697`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    key = -1457089697,
    tracked = false,
    block = @Composable { _: RowScope ->
      Text(text = "Cancel")
    }
  ) as (@Composable RowScope.() -> Unit)

  /**
   * Takes no receiver, so it can fill a slot that is not laid out as a row.
   */
  internal val `lambda$_763368454`: @Composable (() -> Unit) = composableLambdaInstance(
    key = -763368454,
    tracked = false,
    block = @Composable {
      Text(text = "Report a loading problem")
    }
  ) as (@Composable () -> Unit)
}

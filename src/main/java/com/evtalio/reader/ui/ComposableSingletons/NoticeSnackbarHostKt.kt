/*
 * Wraps DownwardDismissSnackbar in one shared composable lambda that takes the SnackbarData to
 * show, so a snackbar host can reuse it as its item slot.
 */
package com.evtalio.reader.ui

import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$NoticeSnackbarHostKt` {
  internal val `lambda$1043598876`: @Composable ((SnackbarData) -> Unit) = composableLambdaInstance(
    key = 1043598876,
    tracked = false,
    block = @Composable { notice: SnackbarData ->
      DownwardDismissSnackbar(notice)
    }
  ) as (@Composable (SnackbarData) -> Unit)
}

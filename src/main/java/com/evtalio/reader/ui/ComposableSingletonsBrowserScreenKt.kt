/*
 * Stores each label and icon as one lambda value, so callers can pass the same instance on every
 * recomposition instead of building a new one. Values typed RowScope.() -> Unit fit slots that run
 * in a row scope, such as Material3 button content. The plain () -> Unit values fit slots with no
 * receiver. Orange and Muted are colors resolved from this package.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import com.evtalio.reader.R

/** Shared composable lambdas used by the browser screen's buttons, labels and icons. */
internal object `ComposableSingletons$BrowserScreenKt` {
  /**
   * This and the Orange copy further down show the same glyph at 30.sp, so it keeps one size in
   * both slot kinds.
   */
  internal val `lambda$-555232719`: @Composable RowScope.() -> Unit = {
    Text("\u2039",
        fontSize = 30.sp)
  }

  internal val `lambda$-1185309144`: @Composable RowScope.() -> Unit = {
    Text("Go")
  }

  internal val `lambda$-291615384`: @Composable RowScope.() -> Unit = {
    Text("Forward",
        fontSize = 11.sp)
  }

  internal val `lambda$-606851645`: @Composable RowScope.() -> Unit = {
    Text("Verify chapter",
        color = Orange,
        fontSize = 12.sp)
  }

  /**
   * It has no row receiver, so it fits a scope-free slot, and Muted sets it apart from the Orange
   * labels.
   */
  internal val `lambda$714760077`: @Composable () -> Unit = {
    Text("?",
        color = Muted,
        fontSize = 17.sp)
  }

  internal val `lambda$325371500`: @Composable RowScope.() -> Unit = {
    Text("Detect manga",
        color = Orange,
        fontSize = 12.sp)
  }

  internal val `lambda$-443707062`: @Composable RowScope.() -> Unit = {
    Text("Use this title as replacement source")
  }

  internal val `lambda$1022473188`: @Composable RowScope.() -> Unit = {
    Text("Open MangaHub reader",
        fontSize = 12.sp)
  }

  internal val `lambda$2012417819`: @Composable RowScope.() -> Unit = {
    Text("Report problem",
        fontSize = 12.sp)
  }

  /**
   * No tint is given here, so the icon takes the surrounding content color, unlike the enter icon
   * below, which is tinted Orange.
   */
  internal val `lambda$1043189378`: @Composable () -> Unit = {
    Icon(
        painter = painterResource(
            R.drawable.ic_fullscreen_exit),
        contentDescription = "Exit fullscreen")
  }

  internal val `lambda$664526148`: @Composable () -> Unit = {
    Text("\u2039",
        color = Orange,
        fontSize = 30.sp)
  }

  internal val `lambda$-911019127`: @Composable () -> Unit = {
    Text("\u25c7",
        color = Orange,
        fontSize = 23.sp)
  }

  internal val `lambda$1047071820`: @Composable () -> Unit = {
    Icon(
        painter = painterResource(
            R.drawable.ic_fullscreen_enter),
        contentDescription = "Enter fullscreen",
        tint = Orange)
  }

  internal val `lambda$-1755293186`: @Composable () -> Unit = {
    Text("\u22ee",
        color = Orange,
        fontSize = 24.sp)
  }

  /**
   * No size or color is set, so it inherits the style of whatever slot hosts it.
   */
  internal val `lambda$32713694`: @Composable () -> Unit = {
    Text("Report chapter problem")
  }
}

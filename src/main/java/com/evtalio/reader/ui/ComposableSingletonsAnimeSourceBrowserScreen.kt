/*
 * Holds fixed text labels for the anime source browser as composable lambdas with font sizes from
 * 11 to 25 sp. Each is a val in an object, so it is created once and the same instance is reused
 * wherever it is passed. The RowScope receiver matches row-based slots such as Material3 button
 * content, though no lambda uses it.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$AnimeSourceBrowserScreenKt` {
    internal val `lambda$-1488198267`: @Composable RowScope.() -> Unit = {
        Text("\u2039 Sources", fontSize = 12.sp)
    }

    internal val `lambda$873113198`: @Composable RowScope.() -> Unit = {
        Text("\u21bb", fontSize = 25.sp)
    }

    internal val `lambda$-1923981522`: @Composable RowScope.() -> Unit = {
        Text("Back", fontSize = 11.sp)
    }

    internal val `lambda$-446395945`: @Composable RowScope.() -> Unit = {
        Text("Forward", fontSize = 11.sp)
    }

    internal val `lambda$-1340327724`: @Composable RowScope.() -> Unit = {
        Text("Dismiss", fontSize = 11.sp)
    }

    /**
     * This is the only label with an explicit color; the rest take their text color from the
     * surrounding content.
     */
    internal val `lambda$-1145736732`: @Composable RowScope.() -> Unit = {
        Text("Close fullscreen", color = Color.White, fontSize = 12.sp)
    }
}

package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver lets this be passed directly as a button's content.
 */
internal val retryEpisodeButtonText: @Composable RowScope.() -> Unit = {
    Text("Retry episode")
}

/*
 * Holds fixed-text composable lambdas for the anime library screen, each stored once as a val so
 * callers can pass the same instance into a content slot. The receiver type picks the slot:
 * RowScope for button contents, LazyItemScope for a lazy list item, and none for the other slots.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private object AnimeLibraryScreenComposables {
    val refreshButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh", fontSize = 12.sp)
    }
    val savedLabel: @Composable () -> Unit = {
        Text("Saved", fontSize = 12.sp)
    }
    val recentlyWatchedTitle: @Composable () -> Unit = {
        Text("Recently watched", fontSize = 12.sp)
    }
    val allShelvesLabel: @Composable () -> Unit = {
        Text("All shelves", fontSize = 11.sp)
    }
    val continueButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Continue", fontSize = 12.sp)
    }
    val episodesButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Episodes", fontSize = 12.sp)
    }
    /**
     * The Muted colour and an 18sp line height keep this longer note readable across several lines
     * at 11sp.
     */
    val libraryNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Library titles and watched places sync with the same account. Continue opens the saved episode; tap Play to start. Videos stay streaming only.",
            color = Muted,
            fontSize = 11.sp,
            lineHeight = 18.sp,
        )
    }
}

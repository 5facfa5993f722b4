/*
 * Stores the player's button labels as composable lambdas with a RowScope receiver, so each fits a
 * button's content slot; only the two secondary actions shrink their text to 12sp.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private object AnimePlayerComposables {
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
    val playAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Play again")
    }
    val fullCreditsLabel: @Composable RowScope.() -> Unit = {
        Text("Full credits", fontSize = 12.sp)
    }
    val openSourceLabel: @Composable RowScope.() -> Unit = {
        Text("Open source", fontSize = 12.sp)
    }
}

/*
 * Keeps two fixed labels for the app setup dialog: a receiver-less text and a smaller 12 sp
 * RowScope label for row-based slots.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object `ComposableSingletons$AppSetupDialogKt` {
    internal val `lambda$-1523753345`: @Composable () -> Unit = {
        Text("Set up EvtaLio")
    }

    internal val `lambda$-761145229`: @Composable RowScope.() -> Unit = {
        Text("Android app settings", fontSize = 12.sp)
    }
}

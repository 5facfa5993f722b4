/*
 * Supplies fixed labels for the anime sources list: refresh, search, clear, and a
 * reconnect-account flow with cancel and password text. Each lambda is built once in the object
 * and then shared by every caller.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$AnimeSourcesContentKt` {
    internal val `lambda$-1551382145`: @Composable RowScope.() -> Unit = {
        Text("Refresh", fontSize = 12.sp)
    }

    /**
     * Having no receiver, this label fits plain composable slots rather than row-based ones, like
     * the other receiver-less entries here.
     */
    internal val `lambda$-335929672`: @Composable () -> Unit = {
        Text("Search sources", fontSize = 13.sp)
    }

    internal val `lambda$1280239165`: @Composable RowScope.() -> Unit = {
        Text("Clear", fontSize = 11.sp)
    }

    internal val `lambda$388278689`: @Composable RowScope.() -> Unit = {
        Text("Reconnect account")
    }

    internal val `lambda$1315715391`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1753735492`: @Composable () -> Unit = {
        Text("Reconnect account")
    }

    internal val `lambda$-909851307`: @Composable () -> Unit = {
        Text("Password")
    }
}

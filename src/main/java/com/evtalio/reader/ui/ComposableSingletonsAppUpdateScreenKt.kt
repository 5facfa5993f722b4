/*
 * Holds five composable lambdas, each drawing one fixed Text label in a RowScope. They are created
 * once and handed out through internal read-only getters, so every caller gets the same lambda
 * instance.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$AppUpdateScreenKt` {

    /**
     * Each field is set once, when the object is first used, and the getters below only return it.
     */
    private val lambda1300548686: @Composable RowScope.() -> Unit = { Text("Close") }

    private val lambda1524343723: @Composable RowScope.() -> Unit = { Text("Update") }

    private val lambda2002355221: @Composable RowScope.() -> Unit = { Text("Dismiss") }

    private val lambda_501020308: @Composable RowScope.() -> Unit = { Text("Check again") }

    private val lambda910372798: @Composable RowScope.() -> Unit = { Text("View update") }

    internal val `lambda$1300548686`: @Composable RowScope.() -> Unit
        get() = lambda1300548686

    internal val `lambda$_1524343723`: @Composable RowScope.() -> Unit
        get() = lambda1524343723

    internal val `lambda$2002355221`: @Composable RowScope.() -> Unit
        get() = lambda2002355221

    internal val `lambda$_501020308`: @Composable RowScope.() -> Unit
        get() = lambda_501020308

    internal val `lambda$910372798`: @Composable RowScope.() -> Unit
        get() = lambda910372798
}

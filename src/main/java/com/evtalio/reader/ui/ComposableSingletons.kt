/*
 * Keeps fixed composable text blocks as properties of objects, so each block is built once and
 * reused rather than rebuilt on every call. Most take a RowScope receiver, so they fit row-based
 * content slots such as button labels.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The underscore-and-number property names break the naming rule that this lint check enforces.
 */
@Suppress("ObjectPropertyName")
internal object ComposableSingletons {

    internal object LibraryEntrySheetKt {
        val lambda_1304888132: @Composable (RowScope.() -> Unit) = {
            Text("Mark all unread", fontSize = 11.sp)
        }
        val lambda_1444697197: @Composable (RowScope.() -> Unit) = {
            Text("Mark all read", fontSize = 11.sp)
        }
        /**
         * With maxLines = 1, longer text is cut off instead of wrapping onto a second line.
         */
        val lambda_1451426891: @Composable (RowScope.() -> Unit) = {
            Text("Open source", fontSize = 12.sp, maxLines = 1)
        }
        val lambda_1344592299: @Composable (RowScope.() -> Unit) = {
            Text("Close")
        }
        /**
         * This block has no RowScope receiver, so it fits a content slot that provides no row.
         */
        val lambda_927090780: @Composable () -> Unit = {
            Text("This removes the title, its page bookmarks and saved reading progress from this library. Downloaded chapters stay on this device and can be managed in Downloads.")
        }
        val lambda_2041935906: @Composable (RowScope.() -> Unit) = {
            Text("Keep")
        }
        /**
         * The error color is read from the current theme each time this composes.
         */
        val lambda_929852444: @Composable (RowScope.() -> Unit) = {
            Text("Remove", color = MaterialTheme.colorScheme.error)
        }
        val lambda_504682375: @Composable (RowScope.() -> Unit) = {
            Text("Remove from library", fontSize = 13.sp)
        }
        val lambda_736340553: @Composable (RowScope.() -> Unit) = {
            Text("↓ Save", fontSize = 11.sp)
        }
    }
}

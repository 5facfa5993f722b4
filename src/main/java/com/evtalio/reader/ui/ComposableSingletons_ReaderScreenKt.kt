/*
 * Holds fixed label content for the reader screen as composable lambdas, each stored once in a
 * single object so every read returns the same instance. Most lambdas take a RowScope receiver and
 * so can only be invoked from a Row-scoped slot, while the few without a receiver fit any
 * composable slot. Each lambda only emits a Text with a constant string and holds no state.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Object vals are initialized once on first access to the object, so callers passing these lambdas
 * get the same reference every time.
 */
object ComposableSingletons_ReaderScreenKt {
    /**
     * The RowScope receiver means this can only be invoked inside a Row-scoped slot; 27.sp
     * enlarges the single glyph beyond the default text size.
     */
    internal val chevronLeftText: @Composable RowScope.() -> Unit = {
        Text(text = "‹", fontSize = 27.sp)
    }

    internal val retryInEvtaLioButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Retry in EvtaLio")
    }

    internal val chooseAnotherChapterText: @Composable RowScope.() -> Unit = {
        Text(text = "Choose another chapter")
    }

    internal val openMangaHubReaderText: @Composable RowScope.() -> Unit = {
        Text(text = "Open MangaHub reader")
    }

    internal val openInSourceBrowserText: @Composable RowScope.() -> Unit = {
        Text(text = "Open in source browser")
    }

    internal val reportLoadingProblemText629: @Composable RowScope.() -> Unit = {
        Text(text = "Report loading problem")
    }

    /**
     * maxLines = 1 with the smaller 12.sp keeps this label to one line, unlike the plain Report
     * label further down.
     */
    internal val reportText743: @Composable RowScope.() -> Unit = {
        Text(text = "Report", fontSize = 12.sp, maxLines = 1)
    }

    internal val cancelText839: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * No receiver here, so this lambda can fill any composable slot rather than only a RowScope
     * one.
     */
    internal val saveChaptersOfflineText: @Composable () -> Unit = {
        Text(text = "Save chapters offline")
    }

    internal val downloadAllAvailableChaptersText: @Composable RowScope.() -> Unit = {
        Text(text = "Download all available chapters", fontSize = 12.sp)
    }

    internal val closeText868: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    internal val chaptersText: @Composable () -> Unit = {
        Text(text = "Chapters")
    }

    /**
     * Latest and Oldest carry no receiver either and emit only their text.
     */
    internal val latestText: @Composable () -> Unit = {
        Text(text = "Latest")
    }

    internal val oldestText: @Composable () -> Unit = {
        Text(text = "Oldest")
    }

    internal val goText: @Composable RowScope.() -> Unit = {
        Text(text = "Go")
    }

    /**
     * Shows the same text as cancelText839 but is a separate instance, so callers must pick the
     * val they mean by name.
     */
    internal val cancelText893: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val previousPageText: @Composable RowScope.() -> Unit = {
        Text(text = "Previous page")
    }

    internal val nextPageText: @Composable RowScope.() -> Unit = {
        Text(text = "Next page")
    }

    internal val closeText932: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    internal val pageBookmarksText: @Composable () -> Unit = {
        Text(text = "Page bookmarks")
    }

    internal val retryText1059: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }

    internal val reportText1060: @Composable RowScope.() -> Unit = {
        Text(text = "Report")
    }

    internal val openSourceReaderText: @Composable RowScope.() -> Unit = {
        Text(text = "Open source reader")
    }

    internal val reportLoadingProblemText1093: @Composable RowScope.() -> Unit = {
        Text(text = "Report loading problem")
    }

    /**
     * The three retry and report pairs below render identical strings; they differ only by name
     * and instance.
     */
    internal val retryPageText1148: @Composable RowScope.() -> Unit = {
        Text(text = "Retry page")
    }

    internal val reportLoadingProblemText1148: @Composable RowScope.() -> Unit = {
        Text(text = "Report loading problem")
    }

    internal val retryPageText1164: @Composable RowScope.() -> Unit = {
        Text(text = "Retry page")
    }

    internal val reportLoadingProblemText1164: @Composable RowScope.() -> Unit = {
        Text(text = "Report loading problem")
    }

    internal val retryPageText1180: @Composable RowScope.() -> Unit = {
        Text(text = "Retry page")
    }

    internal val reportLoadingProblemText1180: @Composable RowScope.() -> Unit = {
        Text(text = "Report loading problem")
    }

    internal val doneText: @Composable RowScope.() -> Unit = {
        Text(text = "Done")
    }

    internal val readerPreferencesText: @Composable () -> Unit = {
        Text(text = "Reader preferences")
    }

    internal val fitWidthText: @Composable RowScope.() -> Unit = {
        Text(text = "Fit width")
    }

    /**
     * Like the other lambdas, this emits only the text; it holds no state.
     */
    internal val resetPreferencesText: @Composable RowScope.() -> Unit = {
        Text(text = "Reset preferences")
    }
}

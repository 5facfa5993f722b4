/*
 * Holds ready-made Compose lambdas for the downloads screen: empty-state list items, button and
 * menu labels, and dialog titles. Each is a top-level value, so its lambda is created once and
 * reused wherever it is passed. The receiver type decides where each fits: LazyItemScope ones go
 * in lazy lists, RowScope ones in row-style slots such as button content, and plain ones in slots
 * with no receiver.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Passes a fixed title and body to DownloadEmpty, and its LazyItemScope receiver means it can only
 * be given where a lazy list item lambda is expected.
 */
internal val animeStreamsEmpty: @Composable LazyItemScope.() -> Unit = {DownloadEmpty(title = "Anime streams online", body = "Watch episodes from Anime with an internet connection.") }

/**
 * The ‹ glyph is part of the text, so it scales with the 14.sp size.
 */
internal val mangaBackLabel: @Composable RowScope.() -> Unit = {Text(text = "‹ Manga", fontSize = 14.sp)}

internal val noChaptersEmpty: @Composable LazyItemScope.() -> Unit = {DownloadEmpty(title = "No chapters in this view", body = "Choose All chapters to see this manga’s full download progress.") }

internal val repairAffectedLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Repair affected chapters")}

internal val closeLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Close")}

internal val keepFilesLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Keep files")}

internal val downloadHealthTitle: @Composable () -> Unit = {Text(text = "Download health") }

internal val deleteLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Delete")}

internal val keepLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Keep")}

internal val deleteChapterTitle: @Composable () -> Unit = {Text(text = "Delete downloaded chapter?") }

internal val keepDownloadsLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Keep downloads")}

internal val latestFirstLabel: @Composable () -> Unit = {Text(text = "Latest first") }

internal val oldestFirstLabel: @Composable () -> Unit = {Text(text = "Oldest first") }

/**
 * Pairs with the pause label below, and both use 12.sp, so switching between them keeps the text
 * size the same.
 */
internal val resumeSeriesLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Resume series", fontSize = 12.sp)}

internal val pauseSeriesLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Pause series", fontSize = 12.sp)}

/**
 * Same wording as the menu label further down, but typed with a RowScope receiver so it fits row
 * content.
 */
internal val openSourceButtonLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Open source to fix access", fontSize = 12.sp)}

/**
 * The ellipsis is drawn as text, so fontSize sets its size and muted sets its color.
 */
internal val overflowMenuIcon: @Composable (RowScope.() -> Unit) = { Text(text = "⋮", color = muted, fontSize = 24.sp)}

internal val readOfflineLabel: @Composable () -> Unit = {Text(text = "Read offline") }

internal val pauseChapterLabel: @Composable () -> Unit = {Text(text = "Pause chapter") }

internal val openSourceMenuLabel: @Composable () -> Unit = {Text(text = "Open source to fix access") }

/**
 * Reads the error color from MaterialTheme when it composes, so it follows the active color
 * scheme.
 */
internal val deleteFromDeviceLabel: @Composable () -> Unit = {Text(text = "Delete from device", color = MaterialTheme.colorScheme.error) }

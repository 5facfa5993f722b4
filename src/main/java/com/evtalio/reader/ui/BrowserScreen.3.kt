package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ViewCompact
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evtalio.reader.DetectedPage
import com.evtalio.reader.LibraryEntry
import com.evtalio.reader.MangaAppController

// Opens the saved title when the detected page is already in the library, otherwise adds it.
private fun openOrAddDetected(entry: LibraryEntry?, controller: MangaAppController, page: DetectedPage) {
    // The entry is only checked for presence; the saved title is opened by the detected page's
    // title, not by anything read from the entry.
    if (entry != null) {
        controller.openSavedBrowserTitle(page.title)
    } else {
        controller.addDetected()
    }
}

/**
 * Reader top bar with a back-to-library button, the title and optional chapter, and an overflow
 * menu of reader actions.
 */
@Composable
private fun SourceReaderToolbar(
    title: String,
    chapter: String?,
    loading: Boolean,
    onBackToLibrary: () -> Unit,
    onReload: () -> Unit,
    onSaveChapter: () -> Unit,
    onReport: () -> Unit,
    onFullscreen: () -> Unit,
    websiteChromeHidden: Boolean,
    onToggleWebsiteChrome: () -> Unit
) {
    // Menu open state is kept with plain remember, so it survives recomposition but resets to
    // closed after a configuration change.
    val readerMenuExpanded = remember { mutableStateOf(false) }
    Surface(color = ink) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            TextButton(onClick = onBackToLibrary) {
                Text("Library", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelLarge)
            }
            // weight(1f) lets the title column take all width left between the back button and the
            // action row.
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(title, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.titleSmall)
                // A null chapter drops the second line entirely; an empty string still renders an
                // empty line.
                chapter?.let { Text(it, color = readerMuted, style = MaterialTheme.typography.bodySmall) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spinner is shown beside the menu button, not in place of it, so the menu
                // stays reachable while loading.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                }
                Box {
                    // Each item below closes the menu before running its callback, so the menu
                    // never stays open after a choice.
                    IconButton(onClick = { readerMenuExpanded.value = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "Reader options", tint = MaterialTheme.colorScheme.onPrimary)
                    }
                    DropdownMenu(
                        expanded = readerMenuExpanded.value,
                        onDismissRequest = { readerMenuExpanded.value = false }
                    ) {
                        // Reload, save and report are disabled while loading, so none of them can
                        // start during a load in progress; the fullscreen and website-controls
                        // items below stay usable.
                        DropdownMenuItem(
                            text = { Text("Reload chapter") },
                            leadingIcon = { Icon(Icons.Filled.Refresh, contentDescription = null) },
                            enabled = !loading,
                            onClick = {
                                readerMenuExpanded.value = false
                                onReload()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Save chapter") },
                            leadingIcon = { Icon(Icons.Filled.FileDownload, contentDescription = null) },
                            enabled = !loading,
                            onClick = {
                                readerMenuExpanded.value = false
                                onSaveChapter()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Report issue") },
                            leadingIcon = { Icon(Icons.Filled.BugReport, contentDescription = null) },
                            enabled = !loading,
                            onClick = {
                                readerMenuExpanded.value = false
                                onReport()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Toggle fullscreen") },
                            leadingIcon = { Icon(Icons.Filled.Fullscreen, contentDescription = null) },
                            onClick = {
                                readerMenuExpanded.value = false
                                onFullscreen()
                            }
                        )
                        // The label follows websiteChromeHidden as passed in; this toolbar keeps
                        // no copy of that state, so the caller must flip it in
                        // onToggleWebsiteChrome or the label never changes.
                        DropdownMenuItem(
                            text = { Text(if (websiteChromeHidden) "Show website controls" else "Hide website controls") },
                            leadingIcon = { Icon(Icons.Filled.ViewCompact, contentDescription = null) },
                            onClick = {
                                readerMenuExpanded.value = false
                                onToggleWebsiteChrome()
                            }
                        )
                    }
                }
            }
        }
    }
}

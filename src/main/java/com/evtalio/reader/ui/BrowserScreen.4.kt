package com.evtalio.reader.ui

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Entries of the toolbar's overflow menu; each closes the menu before running its action.
@Composable
private fun SourceReaderToolbarMenuContent(
    mangaHidden: Boolean,
    onToggleMangaHeaderFooter: () -> Unit,
    onToggleLockUiOverlays: () -> Unit,
    menuExpanded: MutableState<Boolean>,
) {
    // The label shows the action, not the current state: when mangaHidden is true the item offers
    // "Show".
    DropdownMenuItem(
        text = { Text(if (mangaHidden) "Show MangaHub header and footer" else "Hide MangaHub header and footer") },
        onClick = {
            menuExpanded.value = false
            onToggleMangaHeaderFooter()
        },
    )
    DropdownMenuItem(
        text = { Text("Reset MangaHub reader UI") },
        onClick = {
            menuExpanded.value = false
            onToggleLockUiOverlays()
        },
    )
}

/**
 * Assigning value makes Compose recompose whatever reads this state; the String, String and
 * WebView setters below do the same.
 */
private fun MutableState<String>.setStringStateFirst(value: String) { this.value = value }

private fun MutableState<String>.setStringStateSecond(value: String) { this.value = value }

private fun MutableState<SourceReaderWebView?>.setWebViewState(value: SourceReaderWebView?) {
    this.value = value
}

/**
 * Writing intValue keeps the Int unboxed in MutableIntState.
 */
private fun MutableIntState.setIntStateFirst(value: Int) { intValue = value }

private fun MutableState<String>.setStringStateThird(value: String) { this.value = value }

private fun MutableIntState.setIntStateSecond(value: Int) { intValue = value }

/**
 * Reading value during composition subscribes the caller to later changes.
 */
private fun State<Long>.readLongState(): Long = value

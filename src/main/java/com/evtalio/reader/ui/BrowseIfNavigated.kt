/*
 * Switches the destination to Browse when a browser navigation URL is pending and the source
 * reader is hidden.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState
import com.evtalio.reader.MangaAppController

internal fun browseIfNavigated(
    app: MangaAppController,
    destination: MutableState<String>,
) {
    if (app.browserNavigationUrl != null && !app.sourceReaderVisible) {
        destination.value = "Browse"
    }
}

package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.DetectedPage
import com.evtalio.reader.LibraryEntry
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.SourceCatalog

// Card content for one detected page: its title and subtitle, and the
// library and read buttons. `state` holds the browser's current URL.
@Composable
private fun DetectedManga(
    page: DetectedPage,
    fromSite: Boolean,
    state: MutableState<String>,
    entry: LibraryEntry?,
    controller: MangaAppController,
    readerFailed: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight keeps long titles ellipsized instead of overflowing the row.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(page.title.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    if (page.kind == "chapter") {
                        // Checks the source of the browser's current URL, not the detected page.
                        // An unknown URL yields null and counts as not blocked.
                        val blocked = SourceCatalog.forUrl(state.value)?.latestCheck == "Access blocked"
                        // Branch order matters: a blocked source wins even when images were found,
                        // and site chapters with no images get their own line.
                        if (blocked) "Source access is required"
                        else if (fromSite && page.imageUrls.isEmpty()) "${page.chapter?.title ?: "Chapter"} · MangaHub"
                        else if (page.imageUrls.isEmpty()) "Load the full chapter in EvtaLio"
                        else "${page.chapter?.title ?: "Chapter"} · ${page.imageUrls.size} pages detected"
                    } else {
                        "${page.title.chapters.size} chapters · Open in EvtaLio"
                    },
                    color = muted,
                    fontSize = 10.sp,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { onLibraryClick(entry, controller, page) },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
            ) { Text(if (entry != null) "In library" else "+ Add to library", fontSize = 12.sp) }
            val label = when {
                // Must stay ahead of the plain chapter case, or a failed built-in reader on a site
                // chapter would never offer the retry label.
                readerFailed && fromSite && page.kind == "chapter" -> "Retry built-in reader"
                page.kind == "chapter" -> "Read chapter"
                // A non-blank resume id or URL is enough; a null entry falls through to "Read
                // first".
                entry?.resumeChapterId?.isNotBlank() == true -> "Continue reading"
                entry?.resumeChapterUrl?.isNotBlank() == true -> "Continue reading"
                else -> "Read first"
            }
            Button(
                onClick = {
                    if (page.kind == "chapter") controller.openDetectedChapter()
                    else controller.readDetected()
                },
                modifier = Modifier.weight(1f),
                enabled = page.chapter?.locked != true && !controller.busy,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
            ) { Text(label, fontSize = 12.sp) }
        }
    }
}

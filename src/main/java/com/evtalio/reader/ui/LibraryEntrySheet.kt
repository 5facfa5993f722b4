/*
 * Builds the modal bottom sheet of actions for one library title, plus the reusable rows it is
 * made of. EntryDialog looks up the newest copy of the entry in the controller and derives its
 * chapter and download counts. It then lays out a fixed header, a scrolling list of action
 * sections and a remove button pinned at the bottom. Every action calls a controller method, and
 * most then call dismiss. Three local flags drive the remove confirmation, the bulk download
 * dialog and the expandable chapter list, and SheetChapterRow renders each chapter with its open,
 * read-toggle and save controls.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtalio.reader.ChapterListPolicy
import com.evtalio.reader.ChapterReadPolicy
import com.evtalio.reader.LibraryEntry
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.ReadingHistoryPolicy
import com.evtalio.reader.source.SourceParser

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EntryDialog(controller: MangaAppController, entry: LibraryEntry, dismiss: () -> Unit) {
    // Looks the title up again by id in controller.library on every recomposition, so status, read
    // marks and bookmarks changed by this sheet's own actions show at once. If the title is no
    // longer in the library, the entry that was passed in is used instead.
    val resolved = controller.library.firstOrNull { it.manga.id == entry.manga.id } ?: entry
    // Keying these flags on the manga id resets the confirmation, bulk-download and expanded-list
    // state whenever the sheet is shown for a different title.
    var showRemove by remember(entry.manga.id) { mutableStateOf(false) }
    var showBulkDownload by remember(entry.manga.id) { mutableStateOf(false) }
    var showChapters by remember(entry.manga.id) { mutableStateOf(false) }
    val availableChapters = ChapterListPolicy.ordered(ChapterListPolicy.forTitle(resolved.manga))
    // Locked chapters are left out of this count, and it gates both download rows, so a title with
    // only locked chapters cannot start a download here.
    val unlockedChapterCount = availableChapters.count { !it.locked }
    // Counts only downloads in state "complete" for this title, and counts each chapter id once.
    // For example, two complete records for chapter 5 and one for chapter 6 give 2.
    val savedChapterCount = controller.downloads
        .filter { it.mangaId == resolved.manga.id && it.state == "complete" }
        .distinctBy { it.chapter.id }
        .size
    // A null result here disables the Source page button further down.
    val sourceUrl = SourceParser.safeUrl(resolved.manga.url, resolved.manga.url)
    // Used only for the height cap below. For example, an 800dp screen caps the sheet content at
    // 688dp.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // Swallows leftover upward fling velocity so it isn't passed on to the sheet.
    val listEdgeFling = remember {
        object : NestedScrollConnection {
            /**
             * For an upward leftover of y = -1200 this returns (0, -1200), so the parent sees
             * nothing left to use. A downward leftover returns Zero, so the sheet still receives
             * it and can follow the fling.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
                if (available.y < 0f) Velocity(0f, available.y) else Velocity.Zero
        }
    }
    // Watches each tap on the remove control without consuming it.
    val removeButtonGesture = remember {
        PointerInputEventHandler {
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                waitForUpOrCancellation()
            }
        }
    }

    // Skipping the partially expanded state makes the sheet open straight to full height, with no
    // half-height resting stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        containerColor = panel,
        modifier = Modifier.semantics { paneTitle = "Library options" },
    ) {
        // Caps the sheet content at 86% of the screen height.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = screenHeight * 0.86f)
                .navigationBarsPadding(),
        ) {
            // This header row sits outside the LazyColumn, so the title and the Close button stay
            // in place while the list scrolls.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Library options",
                    Modifier.weight(1f),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                TextButton(
                    onClick = dismiss,
                    modifier = Modifier.semantics { contentDescription = "Close library options" },
                ) { Text("Close") }
            }

            // The cover and summary row is also outside the list. The title wraps to at most two
            // lines, and the chapter and source line is cut to one.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MangaImage(
                    resolved.manga.coverUrl,
                    resolved.manga.url,
                    Modifier.size(48.dp, 64.dp),
                    description = resolved.manga.title,
                    shape = RoundedCornerShape(7.dp),
                    mangaId = resolved.manga.id,
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        resolved.manga.title,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        ReadingHistoryPolicy.chapterLabel(resolved) + " · " + resolved.manga.source,
                        color = muted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // When seriesStatus is null, the let block is skipped and the elvis branch
                    // shows "Unknown" instead.
                    resolved.manga.seriesStatus?.let {
                        Text("Series status · $it", color = muted, fontSize = 11.sp)
                    } ?: Text("Series status · Unknown", color = muted, fontSize = 11.sp)
                    Text(
                        "${ChapterReadPolicy.unreadCount(resolved)} unread · ${ChapterReadPolicy.readCount(resolved)} read",
                        color = orange,
                        fontSize = 11.sp,
                    )
                }
            }

            // weight(1f) inside the height-capped Column gives the list only the space that the
            // header and the pinned remove button leave over, so the list is the only part that
            // scrolls.
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .nestedScroll(listEdgeFling),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Fixed string keys keep these section items stable when the chapter rows below
                // are added or removed.
                item(key = "read") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = {
                                controller.openEntry(resolved.manga.id)
                                dismiss()
                            },
                            Modifier.weight(1f),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                        ) {
                            // Shows "Read first" only when both the resume chapter id and the
                            // resume url are blank. If either one is set, the label becomes
                            // "Continue reading".
                            Text(
                                if (resolved.resumeChapterId.isBlank() && resolved.resumeChapterUrl.isBlank()) "Read first" else "Continue reading",
                                fontSize = 12.sp,
                                maxLines = 1,
                            )
                        }
                        // The button is disabled when sourceUrl is null, but the click itself
                        // passes manga.url to the controller.
                        OutlinedButton(
                            onClick = {
                                controller.requestBrowser(resolved.manga.url)
                                dismiss()
                            },
                            Modifier.weight(1f),
                            enabled = sourceUrl != null,
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                        ) { Text("Source page", fontSize = 12.sp, maxLines = 1) }
                    }
                }

                item(key = "shelf") {
                    SheetSectionLabel("Library shelf")
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The four shelf names are chunked into two rows of two, and weight(1f)
                        // makes the chips in a row equal width. A chip is selected only when
                        // resolved.status equals its name exactly. Choosing a shelf closes the
                        // sheet.
                        listOf("Reading", "Paused", "Plan", "Completed")
                            .chunked(2)
                            .forEach { row ->
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    row.forEach { status ->
                                        FilterChip(
                                            selected = resolved.status == status,
                                            onClick = {
                                                controller.setStatus(resolved.manga.id, status)
                                                dismiss()
                                            },
                                            label = { Text(status, fontSize = 12.sp) },
                                            modifier = Modifier.weight(1f),
                                        )
                                    }
                                }
                            }
                    }
                }

                // These two buttons change every chapter of the title and do not dismiss, so the
                // new counts appear through the re-resolved entry.
                item(key = "history") {
                    SheetSectionLabel("Reading history")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = { controller.markAllChapters(resolved.manga.id, "read") },
                            Modifier.weight(1f),
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 10.dp),
                        ) { Text("Mark read", fontSize = 12.sp, maxLines = 1) }
                        OutlinedButton(
                            onClick = { controller.markAllChapters(resolved.manga.id, "unread") },
                            Modifier.weight(1f),
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 10.dp),
                        ) { Text("Start over", fontSize = 12.sp, maxLines = 1) }
                    }
                    // The bookmark count is shown only when the title has at least one page
                    // bookmark.
                    if (resolved.pageBookmarks.isNotEmpty()) {
                        Text(
                            "${resolved.pageBookmarks.size} saved page bookmarks",
                            color = muted,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(top = 5.dp),
                        )
                    }
                }

                // The first row starts the download at once and closes the sheet. The second only
                // raises showBulkDownload, so BulkDownloadDialog opens on top of the sheet, which
                // stays open.
                item(key = "downloads") {
                    SheetSectionLabel("Offline reading")
                    SheetActionRow(
                        "Download next ${controller.downloadSettings.nextUnreadCount} unread",
                        "Continue from your saved chapter",
                        enabled = unlockedChapterCount > 0,
                        onClick = {
                            controller.downloadNextUnread(resolved.manga)
                            dismiss()
                        },
                    )
                    SheetActionRow(
                        "Download all available chapters",
                        "$unlockedChapterCount available · $savedChapterCount saved on this device",
                        enabled = unlockedChapterCount > 0,
                        onClick = { showBulkDownload = true },
                    )
                }

                // Migration is started for this title's id, and the sheet closes so the migration
                // flow can take over.
                item(key = "source") {
                    SheetActionRow(
                        "Change source",
                        "Keep saved progress and bookmarks",
                        onClick = {
                            controller.beginSourceMigration(resolved.manga.id)
                            dismiss()
                        },
                    )
                }
                // Passes the whole manga to the controller, then closes the sheet.
                item(key = "report") {
                    SheetActionRow(
                        "Report a loading problem",
                        "Sends title/source details after review",
                        onClick = {
                            controller.reportTitleProblem(resolved.manga)
                            dismiss()
                        },
                    )
                }

                // The heading count includes locked chapters. The show and hide toggle appears
                // only when there is at least one chapter; otherwise a hint to open the source is
                // shown instead.
                item(key = "chapter-heading") {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${availableChapters.size} chapters",
                            Modifier.weight(1f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (availableChapters.isNotEmpty()) {
                            TextButton(onClick = { showChapters = !showChapters }) {
                                Text(
                                    if (showChapters) "Hide chapters" else "Show chapters",
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                    if (availableChapters.isEmpty()) {
                        Text(
                            "Open the source to refresh its chapter list.",
                            color = muted,
                            fontSize = 12.sp,
                        )
                    }
                }

                // Chapter rows are composed only while the list is expanded. The "chapter:" prefix
                // keeps their keys apart from the fixed section keys. Chapter ids must be unique
                // within the list, because LazyColumn rejects duplicate keys.
                if (showChapters) {
                    items(
                        count = availableChapters.size,
                        key = { index -> "chapter:${availableChapters[index].id}" },
                    ) { index ->
                        SheetChapterRow(controller, resolved, availableChapters[index], dismiss)
                    }
                }
            }

            // The divider and the remove button sit below the weighted list, so removal stays
            // reachable however long the chapter list is.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f))
            TextButton(
                onClick = { showRemove = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .pointerInput(Unit, removeButtonGesture),
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text("Remove from library") }
        }
    }

    // Confirming removes the title and closes the sheet as well. Cancel or an outside tap only
    // hides the dialog and leaves the sheet open.
    if (showRemove) {
        AlertDialog(
            onDismissRequest = { showRemove = false },
            title = { Text("Remove ${resolved.manga.title}?") },
            text = { Text("Saved downloads and progress stay on this device unless deleted.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        controller.removeEntry(resolved.manga.id)
                        dismiss()
                    },
                ) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { showRemove = false }) { Text("Cancel") } },
        )
    }

    // BulkDownloadDialog is handed the title and a callback that clears the flag, which is the
    // only way this dialog is closed from here.
    if (showBulkDownload) {
        BulkDownloadDialog(controller, resolved.manga) {
            showBulkDownload = false
        }
    }
}

/**
 * Draws the small muted heading placed above each group of actions in the sheet.
 */
@Composable
private fun SheetSectionLabel(label: String) {
    Text(
        label,
        color = muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 5.dp),
    )
}

/**
 * Draws a full-width tappable row with a title, a subtitle and a trailing chevron, at least 60dp
 * tall. When enabled is false, the click is switched off and the title turns muted; the subtitle
 * is muted in both states.
 */
@Composable
private fun SheetActionRow(
    title: String,
    subtitle: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                title,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                color = if (enabled) MaterialTheme.colorScheme.onSurface else muted,
            )
            Text(subtitle, color = muted, fontSize = 11.sp)
        }
        Text("›", color = muted, fontSize = 23.sp)
    }
}

/**
 * Draws one chapter line with three controls: opening the chapter, toggling its read mark and
 * saving it offline. Opening closes the sheet, while the read toggle and the save button leave it
 * open, so several chapters can be changed in a row.
 */
@Composable
internal fun SheetChapterRow(
    controller: MangaAppController,
    entry: LibraryEntry,
    chapter: MangaChapter,
    dismiss: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Locked chapters keep their row but the open button is disabled, so they cannot be opened
        // from the sheet.
        TextButton(
            onClick = {
                controller.openChapter(entry.manga, chapter)
                dismiss()
            },
            Modifier.weight(1f),
            enabled = !chapter.locked,
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
        ) {
            Column {
                // When the chapter has no release date, this placeholder is shown in its place.
                Text(
                    chapter.releasedOn ?: "Date unavailable",
                    color = muted,
                    fontSize = 10.sp,
                )
                Text(
                    ChapterListPolicy.label(chapter) + if (chapter.locked) " · locked" else "",
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The toggle marks the chapter "unread" when ChapterReadPolicy.isRead says it is read, and
        // "read" in every other case.
        TextButton(
            onClick = {
                controller.markChapter(
                    entry.manga.id,
                    chapter.id,
                    if (ChapterReadPolicy.isRead(entry, chapter)) "unread" else "read",
                )
            },
            modifier = Modifier.semantics { contentDescription = "Toggle read status for ${chapter.title}" },
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
        ) {
            // The label maps "read" to "Read ✓" and "partial" to "Reading". Any other status value
            // shows as "Unread".
            val status = ChapterReadPolicy.status(entry, chapter)
            Text(
                if (status == "read") "Read ✓" else if (status == "partial") "Reading" else "Unread",
                fontSize = 10.sp,
            )
        }
        // The Save button is left out entirely for locked chapters. Saving does not dismiss the
        // sheet.
        if (!chapter.locked) {
            TextButton(
                onClick = { controller.downloadChapter(entry.manga, chapter) },
                modifier = Modifier.semantics { contentDescription = "Download ${chapter.title}" },
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
            ) { Text("Save", fontSize = 10.sp) }
        }
    }
}

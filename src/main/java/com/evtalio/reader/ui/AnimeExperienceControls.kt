/*
 * Builds the Compose controls for anime features: a shelf picker, a bookmark health panel grouped
 * by provider, and a playback overlay drawn over a video host. Each composable keeps its own UI
 * state in remembered values. Changes leave either through the caller's callbacks or through
 * direct calls on the host. In the playback overlay, two LaunchedEffect loops run side by side:
 * one hides the tool bar after an accessibility-adjusted delay in landscape, and the other polls
 * the video position to pick the current caption. Speed, subtitle options and caption offset are
 * edited in a settings dialog, and a change to the offset restarts the caption loop.
 */
package com.evtalio.reader.ui

import android.content.res.Configuration
import android.text.Html
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeCaptionCue
import com.evtalio.reader.AnimeCaptionPolicy
import com.evtalio.reader.AnimeConnectorEntry
import com.evtalio.reader.AnimeExperiencePolicy
import com.evtalio.reader.SupportReportContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The button shows the label of the current shelf key, looked up in the shelves map. Picking an
 * item closes the menu first and then hands the chosen key, not its label, to onShelf.
 */
@Composable
internal fun AnimeShelfMenu(
    shelf: String,
    enabled: Boolean = true,
    onShelf: (String) -> Unit,
) {
    // Not keyed, so the menu stays open or closed across changes to shelf.
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(
            onClick = { expanded = true },
            enabled = enabled,
        ) {
            // A key missing from the map falls back to the fixed "Plan to watch" text.
            Text(
                "${AnimeExperiencePolicy.shelves[shelf] ?: "Plan to watch"} ▾",
                fontSize = 12.sp,
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            AnimeExperiencePolicy.shelves.forEach { (value, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        expanded = false
                        onShelf(value)
                    },
                )
            }
        }
    }
}

/**
 * Draws one card per provider, and each card shows the status of a single representative entry
 * rather than every saved title.
 */
@Composable
internal fun AnimeConnectorPanel(
    entries: List<AnimeConnectorEntry>,
    onRetry: (AnimeConnectorEntry) -> Unit,
    onReport: (AnimeConnectorEntry) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Anime in your bookmarks", fontSize = 18.sp)
        Text(
            "Scheduled checks load bookmarked title details about every 6 hours in small batches. Video never plays during these checks. Subtitle and playback reports come from your Play attempts.",
            color = muted,
            fontSize = 12.sp,
        )
        // The notice is shown on its own; with an empty list the groupBy below produces no cards,
        // and the footer text still follows.
        if (entries.isEmpty()) Text("Save an anime to My Anime to see its connection report.", color = muted, fontSize = 12.sp)
        // groupBy keeps providers in order of first appearance, and no group is ever empty, so
        // first() below cannot throw.
        entries.groupBy { it.providerId }.forEach { (_, providerEntries) ->
            val health = providerEntries.firstOrNull { entry ->
                listOf(entry.details, entry.subtitles, entry.playback).any {
                    it.status == "limited" || it.status == "access_required"
                }
            } ?: providerEntries.first()
            Surface(shape = MaterialTheme.shapes.medium, color = panel) {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // With one entry this reads "1 saved title"; with two or more it reads
                    // "titles".
                    Text("${health.provider} · ${providerEntries.size} saved ${if (providerEntries.size == 1) "title" else "titles"}", fontSize = 14.sp)
                    Text("Selected title: ${health.title}", color = muted, fontSize = 12.sp)
                    listOf("Episode details" to health.details, "Subtitles" to health.subtitles, "Video playback" to health.playback).forEach { (label, status) ->
                        Text(
                            "$label: ${status.status.replace('_', ' ')}",
                            color = if (status.status == "limited" || status.status == "access_required") orange else green,
                            fontSize = 12.sp,
                        )
                        Text(status.message, color = muted, fontSize = 11.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Refresh and Report both receive only the representative entry, not the
                        // other titles in the group.
                        TextButton(onClick = { onRetry(health) }) { Text("Refresh", fontSize = 12.sp) }
                        TextButton(onClick = { onReport(health) }) { Text("Report problem", fontSize = 12.sp) }
                    }
                }
            }
        }
        Text("A title result is a sample and does not guarantee every episode. Refresh reloads saved reports.", color = muted, fontSize = 11.sp)
    }
}

/**
 * Overlays captions, a buffering notice, a tool bar and a settings dialog inside the caller's Box.
 * A null host is allowed: seeks do nothing, speed changes fail with a message, and the position
 * reads as 0.
 */
@Composable
internal fun BoxScope.AnimePlaybackTools(
    host: AnimeVideoHost?,
    captions: List<AnimeCaptionCue> = emptyList(),
    nextLabel: String? = null,
    onNext: () -> Unit = {},
    autoplay: Boolean = false,
    onAutoplay: (Boolean) -> Unit = {},
) {
    // These values are remembered without keys, so they persist when the host changes. The speed
    // shown starts at 1 and is not read back from the player.
    var settings by remember { mutableStateOf(false) }
    var speed by remember { mutableStateOf(1f) }
    var subtitleSize by remember { mutableStateOf(18f) }
    var subtitles by remember { mutableStateOf(true) }
    var subtitleBackground by remember { mutableStateOf(true) }
    var captionOffsetMs by remember { mutableLongStateOf(0L) }
    var caption by remember { mutableStateOf<String?>(null) }
    var speedMessage by remember { mutableStateOf("") }
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val timeouts = LocalAccessibilityManager.current
    val accessibility = LocalContext.current.getSystemService(AccessibilityManager::class.java)
    // Keyed on host and orientation, so a new host or a rotation shows the bar again.
    var toolsVisible by remember(host, landscape) { mutableStateOf(true) }
    var toolsFocused by remember { mutableStateOf(false) }
    var interactionSerial by remember(host) { mutableIntStateOf(0) }
    // Every change to any key cancels the pending delay and starts over with the bar shown. The
    // seek buttons bump interactionSerial just to restart this countdown.
    LaunchedEffect(host, landscape, host?.controlsShown, interactionSerial, settings, toolsFocused, timeouts) {
        toolsVisible = true
        // The bar stays shown in portrait, without a host, while the dialog is open, or while
        // focus is inside the bar.
        if (!landscape || host == null || settings || toolsFocused) return@LaunchedEffect
        // The 3 500 ms base is scaled by the user's accessibility timeout setting; without a
        // manager, 3 500 ms is used as is.
        val timeout = timeouts?.calculateRecommendedTimeoutMillis(
            3_500L,
            containsIcons = false,
            containsText = true,
            containsControls = true,
        ) ?: 3_500L
        delay(timeout)
        // When touch exploration is on, the bar is never hidden by the timer.
        val controlsStayVisible = accessibility?.isTouchExplorationEnabled == true
        if (!controlsStayVisible) toolsVisible = false
    }
    // Polls the player position so the shown caption follows playback.
    LaunchedEffect(host, captions, captionOffsetMs) {
        // With no captions the text is cleared and the loop never starts; a new list or offset
        // relaunches this effect.
        if (captions.isEmpty()) {
            caption = null
            return@LaunchedEffect
        }
        while (true) {
            // A released host or a missing video yields 0, and an exception from reading the
            // position also yields 0, so the loop keeps running.
            val positionMs = host?.takeUnless { it.released }?.video?.let { video ->
                runCatching { video.currentPosition.toLong() }.getOrDefault(0L)
            } ?: 0L
            caption = AnimeCaptionPolicy.at(captions, positionMs, captionOffsetMs)
            // Captions can therefore lag playback by up to about 100 ms.
            delay(100)
        }
    }
    // The cue may carry HTML markup; parsing it and calling toString keeps the text and drops the
    // styling.
    if (subtitles && caption != null) {
        Text(
            text = Html.fromHtml(caption!!, Html.FROM_HTML_MODE_LEGACY).toString(),
            modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 18.dp)
                .padding(bottom = if (landscape) 12.dp else 78.dp).background(
                    if (subtitleBackground) Color.Black.copy(alpha = 0.75f) else Color.Transparent,
                )
                .padding(horizontal = 10.dp, vertical = 5.dp),
            color = Color.White,
            fontSize = subtitleSize.sp,
            textAlign = TextAlign.Center,
        )
    }
    // In landscape the notice sits centered on the video; in portrait it appears inside the tool
    // bar instead, at the line that checks !landscape.
    if (landscape && host?.buffering == true) {
        Text(
            "Buffering… waiting for video data",
            Modifier.align(Alignment.Center),
            color = Color.White,
            fontSize = 11.sp,
        )
    }
    // In landscape the bar sits at the top, inset from the display cutout and held 68 dp away from
    // the end edge; in portrait it sits at the bottom.
    val toolsModifier = if (landscape) Modifier.align(Alignment.TopCenter)
        .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal))
        .padding(end = 68.dp) else Modifier.align(Alignment.BottomCenter)
    // focusGroup lets hasFocus turn true when any child is focused, and that pauses the auto-hide
    // effect.
    if (toolsVisible) Column(
        modifier = toolsModifier
            .fillMaxWidth()
            .onFocusChanged { toolsFocused = it.hasFocus }
            .focusGroup()
            .background(Color.Black.copy(alpha = 0.65f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        if (host?.buffering == true && !landscape) Text("Buffering… waiting for video data", color = Color.White, fontSize = 11.sp)
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            // interactionSerial is bumped before seeking so the hide timer restarts. The Next
            // button does not bump it.
            TextButton(
                onClick = { interactionSerial++; host?.seekBy(-10) },
            ) { Text("−10s", fontSize = 12.sp) }
            TextButton(
                onClick = { interactionSerial++; host?.seekBy(10) },
            ) { Text("+10s", fontSize = 12.sp) }
            TextButton(onClick = { settings = true }) {
                // The Float prints with a decimal, for example "1.0× · Settings".
                Text("$speed× · Settings", fontSize = 11.sp)
            }
            if (nextLabel != null) TextButton(onClick = onNext) { Text("Next", fontSize = 11.sp) }
        }
    }
    if (settings) AlertDialog(
        onDismissRequest = { settings = false }, confirmButton = {
            TextButton(onClick = { settings = false }) { Text("Done") }
        }, title = { Text("Player settings") }, text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The resolution is appended only when the decoded height is positive.
            val width = host?.decodedWidth ?: 0
            val height = host?.decodedHeight ?: 0
            Text("Quality: Auto / source controlled${if (height > 0) " · $width × $height" else ""}", fontSize = 13.sp)
            Text(
                "Only quality choices supplied by this player can be shown. This source uses automatic or original quality.",
                color = muted,
                fontSize = 11.sp,
            )
            Text("Playback speed", fontSize = 13.sp)
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                listOf(0.75f, 1f, 1.25f, 1.5f, 2f).forEach { value ->
                    TextButton(
                        onClick = {
                            val changed = host?.playbackSpeed(value) == true
                            if (changed) {
                                speed = value
                                speedMessage = ""
                            } else {
                                speedMessage = "Speed changes are unavailable on this device or before the video is ready."
                            }
                        },
                        contentPadding = PaddingValues(2.dp),
                    ) {
                        Text("$value×", fontSize = 11.sp)
                    }
                }
            }
            // The subtitle options appear only when captions were passed in.
            if (captions.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().toggleable(subtitles, role = androidx.compose.ui.semantics.Role.Checkbox) {
                        subtitles = it
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(subtitles, null)
                    Text("Show subtitles", fontSize = 12.sp)
                }
                Text("Subtitle size: ${subtitleSize.toInt()}", fontSize = 13.sp)
                // A range of 14 to 30 with 7 steps gives 9 stops 2 sp apart: 14, 16, and so on up
                // to 30.
                Slider(
                    value = subtitleSize,
                    onValueChange = { subtitleSize = it },
                    valueRange = 14f..30f,
                    steps = 7,
                    modifier = Modifier.semantics { contentDescription = "Subtitle size" },
                )
                Row(
                    Modifier.fillMaxWidth().toggleable(
                        subtitleBackground,
                        role = androidx.compose.ui.semantics.Role.Checkbox,
                    ) { subtitleBackground = it },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(subtitleBackground, null)
                    Text("Dark subtitle background", fontSize = 12.sp)
                }
                // Milliseconds are shown as seconds, so -1500 reads "-1.5s".
                Text("Subtitle timing: ${captionOffsetMs / 1000f}s", fontSize = 13.sp)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each press moves the offset by 500 ms, clamped to ±10 000 ms, which allows
                    // at most 20 presses each way.
                    TextButton(onClick = { captionOffsetMs = (captionOffsetMs - 500L).coerceAtLeast(-10_000L) }) {
                        Text("0.5s earlier", fontSize = 11.sp)
                    }
                    TextButton(onClick = { captionOffsetMs = 0L }) {
                        Text("Reset", fontSize = 11.sp)
                    }
                    TextButton(onClick = { captionOffsetMs = (captionOffsetMs + 500L).coerceAtMost(10_000L) }) {
                        Text("0.5s later", fontSize = 11.sp)
                    }
                }
            } else {
                Text(
                    "Separate subtitle controls are available when the source supplies a supported subtitle track. Built-in subtitles cannot be restyled.",
                    color = muted,
                    fontSize = 11.sp,
                )
            }
            // Autoplay state belongs to the caller; the checkbox reflects the autoplay parameter
            // and reports toggles through onAutoplay.
            if (nextLabel != null) {
                Row(
                    Modifier.fillMaxWidth().toggleable(
                        autoplay,
                        role = androidx.compose.ui.semantics.Role.Checkbox,
                        onValueChange = onAutoplay,
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(autoplay, null)
                    Text("Play next automatically", fontSize = 12.sp)
                }
            }
            // The message is cleared only by a successful speed change. Because it is remembered
            // outside the dialog, it is still shown when the dialog is reopened.
            if (speedMessage.isNotBlank()) Text(speedMessage, color = orange, fontSize = 12.sp)
            }
        })
}

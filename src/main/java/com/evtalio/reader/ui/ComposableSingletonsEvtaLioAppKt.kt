/*
 * Holds fixed composable lambdas that screens pass into slot parameters: button labels, dialog
 * titles, search field decorations, list placeholders and the about text. Each value is built once
 * when the object is first used, so every caller shares that one instance instead of creating a
 * new lambda on each recomposition. The receiver type decides where each lambda can go: RowScope
 * for row-scoped slots such as button bodies, LazyItemScope for an item inside a lazy list, and no
 * receiver for plain slots such as titles, labels and placeholders.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtalio.reader.R

/**
 * Shared composable lambdas used by the EvtaLio app screens and dialogs.
 */
object ComposableSingletonsEvtaLioAppKt {
    /**
     * The RowScope receiver lets this lambda be passed straight to a slot that lays out its
     * content in a row, such as a button body.
     */
    internal val resumeChoiceCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * Has no receiver, so it fits a plain title slot and is not tied to any layout scope.
     */
    internal val resumeChoiceTitle: @Composable () -> Unit = {
        Text(text = "Where would you like to resume?")
    }

    /**
     * Draws a single chevron glyph at 28sp, larger than the other labels, so the back control
     * stays easy to see and tap without an icon resource.
     */
    internal val backChevronLabel: @Composable RowScope.() -> Unit = {
        Text(text = "‹", fontSize = 28.sp)
    }

    /**
     * Kept to one line with an ellipsis so a narrow search field cuts the hint short instead of
     * wrapping it onto a second line.
     */
    internal val homeSearchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Search web or enter website",
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * A null contentDescription marks the compass as decorative, so accessibility services skip it
     * and rely on the field's own text.
     */
    internal val homeSearchIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_browse_compass),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    internal val homeSearchGoLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Go", fontSize = 12.sp)
    }

    /**
     * Its LazyItemScope receiver means it is meant to be emitted as a single item of a lazy list,
     * shown when the history list has no entries.
     */
    internal val recentEmptyText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Start a chapter to see your reading history.",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
            color = muted,
            fontSize = 13.sp
        )
    }

    internal val viewAllLabel: @Composable RowScope.() -> Unit = {
        Text(text = "View All", fontSize = 12.sp)
    }

    internal val reorderLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reorder")
    }

    internal val closeSourcesLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    internal val cancelReorderLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val doneReorderLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Done")
    }

    internal val websiteAddressLabel: @Composable () -> Unit = {
        Text(text = "Website address")
    }

    internal val websiteAddressPlaceholder: @Composable () -> Unit = {
        Text(text = "https://example.com")
    }

    internal val openWebsiteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Open website")
    }

    internal val saveSourceLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save source")
    }

    internal val removeShortcutLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove shortcut")
    }

    /**
     * Uses the theme outline colour at 40% alpha, so the line follows the active colour scheme
     * while staying lighter than a full outline.
     */
    internal val personalSourcesDivider: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
    }

    internal val startBulkDownloadLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Start automatic downloads")
    }

    internal val cancelBulkDownloadLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val bulkDownloadTitle: @Composable () -> Unit = {
        Text(text = "Download all available chapters")
    }

    internal val closeAboutLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    /**
     * Reuses the brand mark and wordmark as the title, at 38dp and 22sp, instead of plain text.
     */
    internal val aboutTitle: @Composable () -> Unit = {
        BrandLockup(markSize = 38.dp, wordmarkSize = 22.sp)
    }

    // Scrollable "About" content: build notice, copyright notice and planned features.
    internal val aboutText: @Composable () -> Unit = {
        Column(
            modifier = Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The column around these texts is capped at 470dp and scrolls vertically, so the long
            // notices below scroll inside that height instead of stretching it.
            Text(text = "Android preview · 0.3.24", color = orange)
            Text(text = "Browse. Bookmark. Read. Keep your place.", fontWeight = FontWeight.SemiBold)
            Text(text = "Copyright & content notice", fontWeight = FontWeight.Bold)
            // Smaller muted text with a 21sp line height sets the legal paragraph apart from the
            // bold heading above it.
            Text(
                text = "EvtaLio is an independent manga reader. Manga, artwork, translations and source trademarks belong to their respective rights holders. We do not claim ownership of third-party content or imply publisher endorsement. Access content only when you are authorized to do so. Save offline copies only where the rights holder or an authorized provider permits downloading, and follow applicable source terms. Free access does not grant redistribution rights. This notice does not waive anyone’s legal rights.",
                color = muted,
                fontSize = 13.sp,
                lineHeight = 21.sp
            )
            Text(text = "Private test build", fontWeight = FontWeight.Bold)
            Text(
                text = "Source compatibility may change. Locked chapters retain their access requirements. A public copyright reporting service is on hold until a monitored destination is configured; this preview does not claim an active review service.",
                color = muted,
                fontSize = 12.sp,
                lineHeight = 20.sp
            )
            // Coloured and bold like the version line, which marks this as a status heading rather
            // than body text.
            Text(text = "On hold · Chrome extension", color = orange, fontWeight = FontWeight.Bold)
            // Describes a feature that is not part of this build, in the same muted style as the
            // other paragraphs.
            Text(
                text = "A Google Chrome extension for EvtaLio (formerly KomaTrail) is requested for a later milestone. It will connect desktop browsing to the same library. It is not included in this Android build.",
                color = muted,
                fontSize = 13.sp,
                lineHeight = 21.sp
            )
        }
    }
}

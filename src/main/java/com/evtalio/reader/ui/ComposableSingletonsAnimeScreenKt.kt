/*
 * Holds fixed composable lambdas that draw the anime screen's labels, action texts, notices and a
 * play icon, each stored as a val so callers reuse one instance instead of building a new lambda.
 * The receiver type decides where each can be passed: plain () -> Unit fits any content slot,
 * RowScope needs a Row-style content block, and LazyItemScope needs a lazy list item. None reads
 * parameters or state, so each draws the same output on every call.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.R

// Shared, state-free composable lambdas used by the anime screen.
object `ComposableSingletons$AnimeScreenKt` {
    internal val `lambda$_482384930`: @Composable () -> Unit = {
        Text(
            text = "Sources",
            fontSize = 13.sp
        )
    }

    internal val `lambda$2056128199`: @Composable () -> Unit = {
        Text(
            text = "My Anime",
            fontSize = 13.sp
        )
    }

    internal val `lambda$1019011622`: @Composable () -> Unit = {
        Text(
            text = "Free classics",
            fontSize = 13.sp
        )
    }

    /**
     * The RowScope receiver means this can only be invoked inside a RowScope, and its 12 sp text
     * is one step below the 13 sp labels above.
     */
    internal val `lambda$_212360939`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Refresh",
            fontSize = 12.sp
        )
    }

    internal val `lambda$_1537010372`: @Composable () -> Unit = {
        Text(
            text = "Search anime classics",
            fontSize = 13.sp
        )
    }

    /**
     * At 11 sp this is the smallest action label in the object.
     */
    internal val `lambda$_834575465`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Clear",
            fontSize = 11.sp
        )
    }

    internal val `lambda$_781490168`: @Composable () -> Unit = {
        Text(
            text = "Discover",
            fontSize = 12.sp
        )
    }

    /**
     * The 8 dp bottom padding separates the notice from the next list item. An 18 sp line height
     * over 11 sp text spaces the wrapped lines, and muted is a value declared outside this object.
     */
    internal val `lambda$1046998336`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Streaming only · No video downloads. Bookmarks save a title, not a movie file or playback position.",
            modifier = Modifier.padding(bottom = 8.dp),
            color = muted,
            fontSize = 11.sp,
            lineHeight = 18.sp
        )
    }

    /**
     * With no size modifier the Box wraps the 35 dp icon, so the centring only shows when incoming
     * constraints make the Box larger.
     */
    internal val `lambda$58621556`: @Composable () -> Unit = {
        Box(
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription makes accessibility services treat the icon as decorative.
            Icon(
                painter = painterResource(R.drawable.ic_anime_play),
                contentDescription = null,
                modifier = Modifier.size(35.dp),
                tint = green
            )
        }
    }

    internal val `lambda$_1471304673`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Details & credits",
            fontSize = 12.sp
        )
    }

    /**
     * This and the final lambda draw the same "Play" text but are separate vals, so editing one
     * leaves the other unchanged.
     */
    internal val `lambda$_2102606165`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Play",
            fontSize = 12.sp
        )
    }

    /**
     * At 16 sp and semi-bold, this is the largest text here, marking a section heading.
     */
    internal val `lambda$_2038523316`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Creator & rights",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val `lambda$_1203298831`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Original source",
            fontSize = 12.sp
        )
    }

    internal val `lambda$816879848`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Rights & license",
            fontSize = 12.sp
        )
    }

    /**
     * The line height is 19 sp over 12 sp text, slightly wider than the earlier notice's 18 over
     * 11.
     */
    internal val `lambda$1226575121`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "The source supplies the stream. EvtaLio does not save video files for offline playback or track your playback position.",
            color = muted,
            fontSize = 12.sp,
            lineHeight = 19.sp
        )
    }

    internal val `lambda$_148442586`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Play",
            fontSize = 12.sp
        )
    }
}

/*
 * Draws one chapter row: a title label that takes the spare width, a release date with a fallback
 * text, and a lock glyph for locked chapters. The class holds the chapter and its selection flag,
 * and its RowScope invoke extension draws this content inside the caller's row.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.evtalio.reader.ChapterListPolicy
import com.evtalio.reader.MangaChapter

internal class ChapterButtonContent(
    private val chapter: MangaChapter,
    private val selected: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = ChapterListPolicy.label(chapter),
                modifier = Modifier.weight(1f),
                color = if (selected) orange else if (chapter.locked) muted else Color.White,
                fontSize = 16.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
            Text(
                text = chapter.releasedOn ?: "Date unavailable",
                color = muted,
                fontSize = 11.sp,
            )
            if (chapter.locked) {
                Text(
                    text = "🔒",
                    color = muted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

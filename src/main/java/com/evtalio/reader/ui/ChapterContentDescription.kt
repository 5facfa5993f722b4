/*
 * Builds the spoken accessibility description for a chapter row, applied as a semantics block.
 */
package com.evtalio.reader.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.evtalio.reader.ChapterListPolicy
import com.evtalio.reader.MangaChapter

internal class ChapterContentDescription(
    private val chapter: MangaChapter,
    private val selected: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The policy label comes first, then the suffixes in fixed order, so a selected locked
        // chapter reads "<label>, current chapter, locked".
        semantics.contentDescription =
            ChapterListPolicy.label(chapter) +
                (if (selected) ", current chapter" else "") +
                (if (chapter.locked) ", locked" else "")
    }
}

/*
 * Draws one selectable chapter row for a lazy list. Each row looks up its chapter by index and
 * writes that chapter's id into the shared selected state. Because every row built from the same
 * state reads and writes that one value, the rows act as a single radio group.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtalio.reader.MangaChapter

class ChapterItem(
    private val items: List<MangaChapter>,
    private val selected: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be within items, or the lookup throws.
        val chapter = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = { selected.value = chapter.id }),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // It is checked while the shared id equals this chapter's, so chapters with duplicate
            // ids all show as checked.
            RadioButton(
                selected = selected.value == chapter.id,
                onClick = { selected.value = chapter.id }
            )
            Text(chapter.title, modifier = Modifier.padding(top = 12.dp), fontSize = 12.sp)
        }
    }
}

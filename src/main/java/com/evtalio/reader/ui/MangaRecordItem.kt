/*
 * Draws one download record from a lazy list by index: a chapter row with its batch error and a
 * delete callback, then an evenly inset divider. The error comes from the selected group's batch
 * whose id matches the record's batchId.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evtalio.reader.DownloadRecord
import com.evtalio.reader.MangaAppController

class MangaRecordItem(
    private val items: List<DownloadRecord>,
    private val app: MangaAppController,
    private val selected: MangaDownloadGroup,
    private val deleting: MutableState<DownloadRecord?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // If no batch matches, or the matching batch's error is null, the row receives an empty
        // string.
        val error = selected.batches
            .firstOrNull { it.id == record.batchId }
            ?.error
            .orEmpty()
        // Keyed only on the record, so the callback is rebuilt when the record changes but not
        // when a different deleting state is passed.
        val delete = remember(record) { DeleteRecordAction(record, deleting) }
        ChapterDownloadRow(app, record, error, delete)
        HorizontalDivider(
            Modifier.padding(horizontal = 22.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
        )
    }
}

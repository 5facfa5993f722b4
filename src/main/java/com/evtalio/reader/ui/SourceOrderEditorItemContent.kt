/*
 * Draws one row of a reorderable source list inside a lazy list: a drag handle, the source's name,
 * and up and down move buttons, with a divider below. The list passes the row index to invoke, and
 * the row reads its site from items by that index. The row's background shows whether it is the
 * row being dragged or the drop target. The move buttons hand the id list, the site and a step of
 * -1 or 1 to moveAction with the callback held in updateOrder. They are greyed out while
 * activeDrag holds a pair.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtalio.reader.R
import com.evtalio.reader.SourceSite

/**
 * dragIndex is the index of the dragged row and drop the index of the target row, or null when
 * there is none; both are compared with the row index.
 */
class SourceOrderEditorItemContent(
    private val items: List<SourceSite>,
    private val dragIndex: Int,
    private val drop: Int?,
    private val updateOrder: State<(List<String>) -> Unit>,
    private val ids: List<String>,
    private val activeDrag: MutableState<Pair<Int, Int>?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val site = items[index]
        // The dragged row wins over the target, so if drop equals dragIndex the row is green at
        // alpha 0.13 and never orange at 0.16.
        val direction = if (index == dragIndex || (drop != null && index == drop)) {
            if (index == dragIndex) green.copy(alpha = 0.13f) else orange.copy(alpha = 0.16f)
        } else {
            Color.Transparent
        }
        // Keyed on site, so the handle's semantics are rebuilt only when this row shows a
        // different site.
        val semantics = remember(site) { siteSemanticsAction(site) }
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).background(direction),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(48.dp).semantics(properties = semantics),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_drag_handle),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = muted
                )
            }
            Text(site.name, modifier = Modifier.weight(1f).padding(end = 6.dp), fontSize = 14.sp)
            // Here -1 means up and 1 means down. On index 0 the up button targets -1, which is
            // outside ids.indices, so it is disabled. Reading activeDrag.value here recomposes the
            // buttons when a drag starts or ends.
            listOf(-1, 1).forEach { delta ->
                val action = if (delta < 0) "up" else "down"
                // Keyed on all four inputs, so a new id order or a new callback gives the button a
                // fresh click action.
                val click = remember(updateOrder, ids, site, delta) {
                    moveAction(ids, site, delta, updateOrder)
                }
                // Move buttons are disabled while dragging and at the ends of the list
                val enabled = activeDrag.value == null && index + delta in ids.indices
                IconButton(click, enabled = enabled, content = moveButtonContent(site, action, delta))
            }
        }
        // Each row draws its own divider, including the last row.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    }
}

/*
 * Draws the FAQ answer at a lazy-list index, marking it expanded when its id is in the shared
 * expandedIds state and giving it a callback that adds or removes that id.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MobileFaqItemsContent(
    private val items: List<MobileFaqQuestion>,
    private val expandedIds: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val question = items[index]
        val expanded = expandedIds.value.contains(question.id)
        MobileFaqAnswer(
            question = question,
            expanded = expanded,
            onToggle = remember(expandedIds, question) {
                {
                    // Reads the current list inside the lambda, not the captured expanded flag, so
                    // each tap toggles against the latest state.
                    expandedIds.value = if (expandedIds.value.contains(question.id)) {
                        expandedIds.value - question.id
                    } else {
                        expandedIds.value + question.id
                    }
                }
            },
        )
    }
}

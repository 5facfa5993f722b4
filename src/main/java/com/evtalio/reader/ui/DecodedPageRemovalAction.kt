/*
 * Drops one page index from the decoded-pages state by assigning a new set; an absent index leaves
 * the contents unchanged.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState

private class DecodedPageRemovalAction(
    private val index: Int,
    private val decodedPages: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        decodedPages.value = decodedPages.value - index
    }
}

/*
 * Turns a per-chapter key function into a per-index one over items.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.MangaChapter

class EntryDialogItemKey(
    private val key: (MangaChapter) -> Any?,
    private val items: List<MangaChapter>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

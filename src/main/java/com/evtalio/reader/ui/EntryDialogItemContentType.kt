/*
 * Turns a per-chapter content-type function into a per-index one by looking up items[index].
 */
package com.evtalio.reader.ui

import com.evtalio.reader.MangaChapter

class EntryDialogItemContentType(
    private val contentType: (MangaChapter) -> Any?,
    private val items: List<MangaChapter>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Key function that returns null for every chapter, whatever its contents.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.MangaChapter

object EntryDialogDefaultKey : (MangaChapter) -> Any? {
    override fun invoke(item: MangaChapter): Any? = null
}

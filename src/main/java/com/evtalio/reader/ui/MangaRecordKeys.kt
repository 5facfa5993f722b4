/*
 * Turns a list index into a key by applying the supplied function to the record at that index.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.DownloadRecord

class MangaRecordKeys(
    private val key: (DownloadRecord) -> Any,
    private val items: List<DownloadRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

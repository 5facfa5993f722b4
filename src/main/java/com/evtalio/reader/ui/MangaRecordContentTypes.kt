/*
 * Turns a list index into a content type by applying the supplied function to the record at that
 * index.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.DownloadRecord

class MangaRecordContentTypes(
    private val contentType: (DownloadRecord) -> Any?,
    private val items: List<DownloadRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

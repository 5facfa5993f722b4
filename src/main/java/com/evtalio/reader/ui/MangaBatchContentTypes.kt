/*
 * Turns a list index into a content type by applying the supplied function to the batch at that
 * index.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.DownloadBatch

class MangaBatchContentTypes(
    private val contentType: (DownloadBatch) -> Any?,
    private val items: List<DownloadBatch>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

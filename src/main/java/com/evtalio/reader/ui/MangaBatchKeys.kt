/*
 * Turns a list index into a key by applying the supplied function to the batch at that index.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.DownloadBatch

class MangaBatchKeys(
    private val key: (DownloadBatch) -> Any,
    private val items: List<DownloadBatch>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

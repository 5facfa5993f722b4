/*
 * Turns a list index into a key by applying the supplied function to the group at that index.
 */
package com.evtalio.reader.ui

class MangaGroupKeys(
    private val key: (MangaDownloadGroup) -> Any,
    private val items: List<MangaDownloadGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

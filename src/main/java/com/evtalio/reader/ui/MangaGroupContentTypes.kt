/*
 * Turns a list index into a content type by applying the supplied function to the group at that
 * index.
 */
package com.evtalio.reader.ui

class MangaGroupContentTypes(
    private val contentType: (MangaDownloadGroup) -> Any?,
    private val items: List<MangaDownloadGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

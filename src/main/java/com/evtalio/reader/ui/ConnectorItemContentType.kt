/*
 * Maps a list position to the content type of the status at that position in items.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.ConnectorSourceStatus

private class ConnectorItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<ConnectorSourceStatus>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

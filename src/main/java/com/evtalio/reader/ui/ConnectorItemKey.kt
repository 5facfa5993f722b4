/*
 * Turns an index into the key computed from the status at that position.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.ConnectorSourceStatus

private class ConnectorItemKey(
    private val key: (Any) -> Any,
    private val items: List<ConnectorSourceStatus>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Key function that returns null for any item, so no item gets a key.
 */
package com.evtalio.reader.ui

private object ConnectorItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

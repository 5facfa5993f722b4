/*
 * Returns null for any argument it is given.
 */
package com.evtalio.reader.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

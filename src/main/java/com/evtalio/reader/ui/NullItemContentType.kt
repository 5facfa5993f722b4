package com.evtalio.reader.ui

/**
 * Yields null for every item, so all items report one type.
 */
object NullItemContentType : (Any) -> Nothing? {
    override fun invoke(p1: Any): Nothing? = null
}

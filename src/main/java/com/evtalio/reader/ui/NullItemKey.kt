/*
 * A per-item key function that ignores its argument and always returns null.
 */
package com.evtalio.reader.ui

object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}

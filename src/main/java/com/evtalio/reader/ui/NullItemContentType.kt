/*
 * A per-item content-type function that ignores its argument and always returns null.
 */
package com.evtalio.reader.ui

object NullItemContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}

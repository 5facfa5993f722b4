/*
 * Returns null for every item, so callers using it supply no key.
 */
package com.evtalio.reader.ui

object MobileFaqItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

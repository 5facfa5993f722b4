/*
 * Turns a list index into the key function's result for the question stored there.
 */
package com.evtalio.reader.ui

class MobileFaqItemsKey(
    private val key: (MobileFaqQuestion) -> Any,
    private val items: List<MobileFaqQuestion>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

/*
 * Turns a list index into contentType's result for the question at that index.
 */
package com.evtalio.reader.ui

class MobileFaqItemsContentType(
    private val contentType: (MobileFaqQuestion) -> Any,
    private val items: List<MobileFaqQuestion>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

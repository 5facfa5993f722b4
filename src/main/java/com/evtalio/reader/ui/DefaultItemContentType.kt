/*
 * Content-type function that returns null for every item it receives.
 */
package com.evtalio.reader.ui

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

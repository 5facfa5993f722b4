/*
 * Key function that ignores its item and always returns null.
 */
package com.evtalio.reader.ui

object AllSourcesSheetDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

/*
 * Key or content-type function that ignores its argument and always returns null.
 */
package com.evtalio.reader.ui

object RemovedLibraryNullKey : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}

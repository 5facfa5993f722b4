/*
 * A key function that ignores its argument and returns null for every value.
 */
package com.evtalio.reader.ui

private object AnimeCatalogNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? =
        null
}

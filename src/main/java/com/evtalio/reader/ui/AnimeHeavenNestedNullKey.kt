package com.evtalio.reader.ui

/**
 * A key function that ignores its element and always returns null.
 */
private object AnimeHeavenNestedNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

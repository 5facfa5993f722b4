package com.evtalio.reader.ui

class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Any?) -> Any {
    // The lazy list passes the index boxed as a Number.
    override fun invoke(index: Any?): Any = invoke((index as Number).toInt())

    /**
     * An index outside items throws, and the key is never null.
     */
    operator fun invoke(index: Int): Any = key(items[index])
}

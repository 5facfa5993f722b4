package com.evtalio.reader.ui

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Any?) -> Any? {
    // The lazy list passes the index boxed as a Number.
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    /**
     * Unlike the key, the content type may be null. An index outside items throws.
     */
    operator fun invoke(index: Int): Any? = contentType(items[index])
}

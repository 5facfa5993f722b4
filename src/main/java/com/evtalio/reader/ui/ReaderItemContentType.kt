package com.evtalio.reader.ui

/**
 * Out-of-range indexes throw here too, matching the key provider.
 */
class ReaderItemContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only for its bounds check; all items share one content type.
        items[index]
        return null
    }
}

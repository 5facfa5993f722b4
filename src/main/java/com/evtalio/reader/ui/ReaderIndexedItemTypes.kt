package com.evtalio.reader.ui

private class ReaderIndexedItemTypes(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Every in-range index maps to null, including the indexes of null items.
     */
    override fun invoke(index: Int): Any? {
        // No content type is used; the item is still read so the index is bounds-checked.
        items[index]
        return null
    }
}

/*
 * Marks a chapter as completed only when every condition holds; for example, lastPage -1 always
 * yields false.
 */
package com.evtalio.reader

internal object ReaderCompletionPolicy {
    fun canComplete(
        lastPage: Int,
        atBottom: Boolean,
        lastPageReady: Boolean,
        hasFailedPages: Boolean,
        readingArmed: Boolean,
        restored: Boolean,
        refreshing: Boolean
    ) = lastPage >= 0 && atBottom && lastPageReady && !hasFailedPages && readingArmed &&
        restored && !refreshing
}

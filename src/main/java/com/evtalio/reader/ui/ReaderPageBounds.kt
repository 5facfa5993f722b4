/*
 * Passes the page's encoded bytes to ChapterImageDecoder.bounds; the result may be null.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.ChapterImageDecoder

internal suspend fun readerPageBounds(encoded: ReaderEncodedPage): ChapterImageDecoder.Bounds? {
    return ChapterImageDecoder.bounds(encoded.bytes)
}

/*
 * Derives a page's image bounds by passing its encoded bytes to the decoder.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.ChapterImageDecoder

internal fun readerPageBounds(page: ReaderEncodedPage): ChapterImageDecoder.Bounds = ChapterImageDecoder.bounds(page.bytes)

/*
 * Holds a page preview bitmap together with its ChapterImageDecoder bounds.
 */
package com.evtalio.reader.ui

import android.graphics.Bitmap
import com.evtalio.reader.ChapterImageDecoder

internal data class ReaderPagePreview(val bitmap: Bitmap, val bounds: ChapterImageDecoder.Bounds)

/*
 * Carries a tile bitmap, null by default, together with an error text.
 */
package com.evtalio.reader.ui

import android.graphics.Bitmap

data class ReaderTileImage(val bitmap: Bitmap? = null, val error: String = "")

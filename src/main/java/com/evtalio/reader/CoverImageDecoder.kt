/*
 * Turns encoded cover bytes into a thumbnail Bitmap shaped by a CoverImagePolicy plan. decode
 * checks the byte size and header bounds and then gets a plan. It decodes AVIF through a
 * serialized native path and other formats through subsampled BitmapFactory decoding. It then
 * enforces the decoded limits and center-crops to the plan's output size. Validation and decoder
 * failures surface as IOException, and intermediate bitmaps are recycled along the way.
 */
package com.evtalio.reader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import java.io.IOException
import java.nio.ByteBuffer
import org.aomedia.avif.android.AvifDecoder

object CoverImageDecoder {
    private val avifGate = Any()

    fun decode(bytes: ByteArray, target: CoverImagePolicy.Target): Bitmap {
        if (bytes.size !in 1..CoverImagePolicy.MAX_ENCODED_BYTES) {
            throw IOException("The cover is empty or too large.")
        }
        val bounds = ChapterImageDecoder.bounds(bytes) ?: throw IOException("The cover image is invalid.")
        // The plan reports rejection as IllegalArgumentException, which is rewrapped so callers
        // handle only IOException.
        val plan = try {
            CoverImagePolicy.plan(
                bounds.width,
                bounds.height,
                target
            )
        } catch (error: IllegalArgumentException) {
            throw IOException("The cover dimensions are unsupported.", error)
        }
        val decoded = if (ChapterImagePolicy.hasAvifBrand(bytes)) {
            decodeAvif(
                bytes = bytes,
                bounds = bounds,
                plan = plan
            )
        } else {
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply {
                    // inSampleSize subsamples while decoding. inScaled false stops density scaling
                    // from altering the size.
                    inSampleSize = plan.sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                    inScaled = false
                }
            ) ?: throw IOException("The cover image could not be decoded.")
        }
        // This check runs on the actual result rather than on the plan. Widening width to Long
        // keeps the pixel product from overflowing Int.
        if (
            decoded.width.toLong() * decoded.height > CoverImagePolicy.MAX_DECODED_PIXELS ||
            decoded.width > CoverImagePolicy.MAX_DECODED_SIDE ||
            decoded.height > CoverImagePolicy.MAX_DECODED_SIDE
        ) {
            decoded.recycle()
            throw IOException("The cover decoder exceeded its thumbnail limit.")
        }
        if (
            decoded.width == plan.output.width &&
            decoded.height == plan.output.height
        ) {
            // On an exact size match the decoded bitmap itself is returned and the caller owns it.
            // This return sits outside the try, so finally does not recycle it.
            return decoded
        }
        var output: Bitmap? = null
        return try {
            val created = Bitmap.createBitmap(
                plan.output.width,
                plan.output.height,
                Bitmap.Config.ARGB_8888
            )
            output = created
            // Center-crop the decoded image to the output aspect ratio.
            val sourceRatio = decoded.width.toDouble() / decoded.height
            val targetRatio = created.width.toDouble() / created.height
            val cropWidth = if (sourceRatio > targetRatio) {
                (decoded.height * targetRatio).toInt().coerceAtLeast(1)
            } else {
                decoded.width
            }
            val cropHeight = if (sourceRatio < targetRatio) {
                (decoded.width / targetRatio).toInt().coerceAtLeast(1)
            } else {
                decoded.height
            }
            val left = (decoded.width - cropWidth) / 2
            val top = (decoded.height - cropHeight) / 2
            Canvas(created).drawBitmap(
                decoded,
                Rect(left, top, left + cropWidth, top + cropHeight),
                Rect(0, 0, created.width, created.height),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            )
            created
        } catch (error: Throwable) {
            output?.recycle()
            throw error
        } finally {
            decoded.recycle()
        }
    }

    // AVIF covers are decoded one at a time.
    private fun decodeAvif(
        bytes: ByteArray,
        bounds: ChapterImageDecoder.Bounds,
        plan: CoverImagePolicy.Plan
    ): Bitmap =
        synchronized(avifGate) {
            // The check uses the full source bounds before any allocation. The output is sized to
            // plan.decodedWidth by plan.decodedHeight.
            if (!ChapterImagePolicy.fallbackAllowed(bounds.width, bounds.height)) {
                throw IOException("The cover dimensions exceed the AVIF memory limit.")
            }
            val output = Bitmap.createBitmap(
                plan.decodedWidth,
                plan.decodedHeight,
                Bitmap.Config.ARGB_8888
            )
            var decoded = false
            try {
                // The bytes are copied into a direct buffer for the native decoder. flip sets
                // position 0 and limit to the size, so the whole image is readable.
                val input = ByteBuffer.allocateDirect(bytes.size).apply {
                    put(bytes)
                    flip()
                }
                decoded = try {
                    AvifDecoder.decode(
                        input,
                        bytes.size,
                        output,
                        2
                    )
                } catch (error: LinkageError) {
                    throw IOException("The cover decoder is unavailable.", error)
                }
                if (!decoded) {
                    throw IOException("The cover image could not be decoded.")
                }
            } finally {
                // decoded stays false if allocation, the native call or the result check fails, so
                // output is freed on each failing path.
                if (!decoded) output.recycle()
            }
            output
        }
}

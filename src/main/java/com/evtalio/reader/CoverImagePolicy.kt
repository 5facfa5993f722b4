/*
 * Sizes cover images: target rounds a requested box up to 32-pixel buckets, plan picks a
 * power-of-two decode sample and an output that fills the box without enlarging, and crop centers
 * a source rectangle on that output's aspect; the budget functions scale memory limits with the
 * heap.
 */
package com.evtalio.reader

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object CoverImagePolicy {
    const val MAX_ENCODED_BYTES = 20 * 1024 * 1024
    const val MAX_TARGET_SIDE = 768
    const val MAX_DECODED_SIDE = 4096
    const val MAX_DECODED_PIXELS = 1_000_000L

    data class Target(val width: Int, val height: Int)

    data class Plan(
        val sample: Int,
        val decodedWidth: Int,
        val decodedHeight: Int,
        val output: Target,
    )

    data class Crop(
        val left: Int,
        val top: Int,
        val width: Int,
        val height: Int,
        val outputWidth: Int,
        val outputHeight: Int,
    )

    /**
     * A twelfth of the heap, held between 4 MiB and 24 MiB; a 128 MiB heap gives about 10.7 MiB.
     */
    fun bitmapBudget(heapBytes: Long): Int =
        min((heapBytes / 12).coerceAtLeast(4L * 1024 * 1024), 24L * 1024 * 1024).toInt()

    /**
     * A thirty-second of the heap, held between 1 MiB and 8 MiB; a 64 MiB heap gives 2 MiB.
     */
    fun encodedBudget(heapBytes: Long): Int =
        min((heapBytes / 32).coerceAtLeast(1024L * 1024), 8L * 1024 * 1024).toInt()

    /**
     * Returns null for non-positive sides; 700 becomes 704, 10 becomes 32 and 2000 becomes 768.
     */
    fun target(width: Int, height: Int): Target? {
        if (width <= 0 || height <= 0) return null
        // Rounds each side up to a multiple of 32, capped at MAX_TARGET_SIDE.
        val bucket: (Int) -> Int = { size ->
            val capped = size.coerceAtMost(MAX_TARGET_SIDE)
            (((capped + 31) / 32) * 32).coerceIn(32, MAX_TARGET_SIDE)
        }
        return Target(bucket(width), bucket(height))
    }

    fun plan(width: Int, height: Int, target: Target): Plan {
        require(ChapterImagePolicy.dimensionsAllowed(width, height))
        require(target.width in 1..MAX_TARGET_SIDE && target.height in 1..MAX_TARGET_SIDE)
        // The larger ratio makes the output cover the target, and capping scale at 1 stops
        // enlarging; 2000x3000 into 768x768 gives fill 0.384 and output 768x768.
        val fill = max(
            target.width.toDouble() / width,
            target.height.toDouble() / height,
        )
        val scale = min(1.0, fill)
        val output = Target(
            min(target.width, (width * scale).roundToInt()).coerceAtLeast(1),
            min(target.height, (height * scale).roundToInt()).coerceAtLeast(1),
        )
        // Largest power-of-two sample size that still covers the output size.
        var sample = 1
        // In that example 2000/4 falls below 768, so sample stops at 2; the 32768 cap bounds the
        // loop.
        while (sample < 32_768 && width / (sample * 2) >= output.width && height / (sample * 2) >= output.height) {
            sample *= 2
        }
        fun rounded(value: Int): Int = ((value.toLong() + sample - 1) / sample).toInt()

        // Keep sampling down until the decoded bitmap fits the pixel and side limits.
        while (
            rounded(width).toLong() * rounded(height) > MAX_DECODED_PIXELS ||
            rounded(width) > MAX_DECODED_SIDE ||
            rounded(height) > MAX_DECODED_SIDE
        ) {
            // Continuing, 1000x1500 exceeds a million pixels, so sample becomes 4 and the decode
            // is 500x750.
            sample *= 2
        }
        return Plan(sample, rounded(width), rounded(height), output)
    }

    fun crop(width: Int, height: Int, outputWidth: Int, outputHeight: Int): Crop? {
        if (width <= 0 || height <= 0 || outputWidth <= 0 || outputHeight <= 0) return null
        // Source is output divided by the cover scale, centered; 1000x500 to 100x100 gives scale
        // 0.2 and a 500x500 source at left 250, top 0.
        val scale = max(outputWidth.toDouble() / width, outputHeight.toDouble() / height)
        val sourceWidth = (outputWidth / scale).roundToInt().coerceIn(1, width)
        val sourceHeight = (outputHeight / scale).roundToInt().coerceIn(1, height)
        return Crop(
            left = (width - sourceWidth) / 2,
            top = (height - sourceHeight) / 2,
            width = sourceWidth,
            height = sourceHeight,
            outputWidth = outputWidth,
            outputHeight = outputHeight,
        )
    }
}

/*
 * Downloads a cover image, runs the caller's decoder on its bytes, and returns the bytes paired
 * with the decoded value. Both URLs pass through SourceParser.safeUrl first. An IOException from
 * the decoder becomes a SourceException whose message and failure kind depend on whether the
 * response declared an image content type.
 */
package com.evtalio.reader.source

import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.io.use
import kotlin.text.startsWith

suspend fun <T> SourceEngine.fetchCoverImageBlock(
    url: String,
    referer: String,
    decode: (ByteArray) -> T,
): Pair<ByteArray, T> {
    val safeUrl = SourceParser.safeUrl(url, referer)
        ?: throw SourceException("The image has an unsupported URL.")
    val safeReferer = SourceParser.safeUrl(referer, referer)
        ?: throw SourceException("The chapter URL is invalid.")
    request(safeUrl, safeReferer, "image/avif,image/webp,image/png,image/jpeg,image/*;q=0.8", isImage = true).use { response ->
        response.requireSuccess(safeReferer, isImage = true)
        // Lowercased with Locale.ROOT so the image/ prefix check ignores case and locale.
        val contentType = response.body.contentType()?.toString().orEmpty().lowercase(Locale.ROOT)
        val bytes = response.readBounded(SourceEngine.MAX_IMAGE_BYTES)
        return try {
            bytes to decode(bytes)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: IOException) {
            // For example, a text/html body yields browser_required, while image/png yields
            // invalid_image.
            val nonImageType = !contentType.startsWith("image/")
            throw SourceException(
                if (nonImageType) {
                    "The source returned a web page instead of a cover image."
                } else {
                    "The cover image is invalid, unsupported, or too large."
                },
                exception,
                response.code,
                SourceException.diagnosticUrl(response.request.url.toString()),
                safeReferer,
                true,
                failureKind = if (nonImageType) "browser_required" else "invalid_image",
            )
        }
    }
}

/*
 * Downloads chapter image bytes and checks that they form a usable image before returning them.
 * When validatePixels is set, the check is SourceEngine.validateImage; otherwise it is a bounds
 * read through ChapterImageDecoder.
 */
package com.evtalio.reader.source

import com.evtalio.reader.ChapterImageDecoder

import java.util.Locale

import kotlin.io.use
import kotlin.text.startsWith

suspend fun SourceEngine.fetchImageBytesBlock(
    url: String,
    referer: String,
    validatePixels: Boolean,
): ByteArray {
    val safeUrl = SourceParser.safeUrl(url, referer) ?: throw SourceException("The image has an unsupported URL.")
    val safeReferer = SourceParser.safeUrl(referer, referer) ?: throw SourceException("The chapter URL is invalid.")
    request(safeUrl, safeReferer, "image/avif,image/webp,image/png,image/jpeg,image/*;q=0.8", isImage = true).use { response ->
        response.requireSuccess(safeReferer, isImage = true)
        // Lowercased with Locale.ROOT so the prefix check ignores case.
        val contentType = response.body.contentType()?.toString().orEmpty().lowercase(Locale.ROOT)
        val bytes = response.readBounded(SourceEngine.MAX_IMAGE_BYTES)
        val valid = if (validatePixels) SourceEngine.validateImage(bytes) else ChapterImageDecoder.bounds(bytes) != null
        // An invalid body without an image content type, such as text/html, is reported as
        // browser_required, and the message sends the user to Browse.
        if (!valid && !contentType.startsWith("image/")) {
            throw SourceException(
                "The source returned a web page instead of an image. Open this chapter in Browse, wait for it to load, then retry.",
                null,
                response.code,
                SourceException.diagnosticUrl(response.request.url.toString()),
                safeReferer,
                true,
                failureKind = "browser_required",
            )
        }
        // Invalid bytes that were labelled image/ reach this branch as invalid_image, since a body
        // declared as an image is not treated as a web page.
        if (!valid) {
            throw SourceException(
                "The source image is invalid, unsupported, or too large.",
                null,
                response.code,
                SourceException.diagnosticUrl(response.request.url.toString()),
                safeReferer,
                true,
                failureKind = "invalid_image",
            )
        }
        return bytes
    }
}

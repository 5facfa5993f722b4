/*
 * Receives the result of a JavaScript evaluation and resumes the waiting coroutine with a metadata
 * object, with null, or with a source failure. The raw value is checked against the size limit and
 * unwrapped from its JSON string literal. The inner text is checked again and then parsed into a
 * JSONObject. Values that arrive after the continuation has ended, or after disposal, are dropped.
 */
package com.evtalio.reader.source

import android.webkit.ValueCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import org.json.JSONTokener

// Upper bound for both the character count and the UTF-8 size of the reader's metadata.
private const val MaxPayloadChars = 2_097_152

internal class EvaluateObserverCallback(
    private val continuation: CancellableContinuation<JSONObject?>,
    private val isDisposed: () -> Boolean,
    private val loader: MangaHubBrowserLoader,
    private val chapterUrl: String,
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // Ignoring late callbacks keeps the continuation from being resumed twice and stops
        // anything from being delivered after disposal is flagged.
        if (!continuation.isActive || isDisposed()) return
        try {
            when {
                // evaluateJavascript reports a null or undefined script result as the text null,
                // so both cases resume with null.
                value == null || value == "null" -> continuation.resume(null)
                // The length test is the cheap one, and the byte count catches multibyte text. For
                // example, 1,000,000 three-byte characters come to 3,000,000 bytes, which is over
                // 2,097,152.
                value.length > MaxPayloadChars ||
                    value.toByteArray(Charsets.UTF_8).size >
                    MaxPayloadChars -> throw
                    loader.unavailable(
                        chapterUrl,
                        "MangaHub's chapter metadata exceeds the size limit.",
                    )
                else -> {
                    // The script's result arrives as a JSON string literal that wraps the metadata.
                    val encoded = (JSONTokener(value).nextValue() as? String)
                        ?: throw loader.unavailable(
                            chapterUrl,
                            "MangaHub's reader returned unsupported metadata.",
                        )
                    // Unescaping the literal changes the size of the text, so the limit is applied
                    // again to the inner text.
                    if (
                        encoded.length > MaxPayloadChars ||
                        encoded.toByteArray(Charsets.UTF_8).size >
                        MaxPayloadChars
                    ) {
                        throw loader.unavailable(
                            chapterUrl,
                            "MangaHub's chapter metadata exceeds the size limit.",
                        )
                    }
                    continuation.resume(JSONObject(encoded))
                }
            }
        } catch (e: SourceException) {
            // Size and format failures raised above pass through unchanged. isActive is checked
            // again in case the coroutine ended in the meantime.
            if (continuation.isActive) {
                continuation.resumeWithException(e)
            }
        } catch (e: Exception) {
            // Any other parse error is reported as unsupported metadata. One example is JSONObject
            // rejecting text that is not an object.
            if (continuation.isActive) {
                continuation.resumeWithException(
                    loader.unavailable(
                        chapterUrl,
                        "MangaHub's reader returned unsupported metadata.",
                    ),
                )
            }
        }
    }
}

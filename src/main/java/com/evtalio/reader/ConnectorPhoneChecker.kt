/*
 * Runs a one-off phone check of a source: it loads the sample chapter, fetches its first image
 * with the chapter URL as referer, validates the bytes and maps the outcome to a
 * ConnectorPhoneResult. One Mutex, shared by default across every instance, lets only one check
 * run at a time. stillCurrent is polled after each suspension, and a false answer yields null
 * instead of a result. Timeouts, access failures and transient failures map to different health
 * values.
 */
package com.evtalio.reader

import com.evtalio.reader.source.SourceException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * Checks on this phone that a source's sample chapter opens and that its first
 * image is readable. This is narrower than a full offline reading test.
 */
class ConnectorPhoneChecker(
    private val loadChapter: suspend (String) -> JSONObject,
    private val fetchImage: suspend (imageUrl: String, referer: String) -> ByteArray,
    private val validateImage: (ByteArray) -> Boolean,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val timeoutMs: Long = 90_000L,
    private val gate: Mutex = phoneGate
) {
    // Returns null when the check is stale or another check holds the gate; otherwise always
    // returns a result or rethrows cancellation.
    suspend fun check(
        source: ConnectorSourceStatus,
        stillCurrent: () -> Boolean
    ): ConnectorPhoneResult? {
        // This throws to the caller before the gate is touched, so the finally block never unlocks
        // a mutex it does not hold.
        require(source.canCheckOnPhone) { "This source needs its normal website reader." }
        // The early return sits outside the try, so unlock runs only after a successful tryLock.
        if (!stillCurrent() || !gate.tryLock()) return null
        try {
            // This records how far the check got, and the catch blocks use it to choose the image
            // health and the message.
            var reading = ConnectorHealth.NOT_CHECKED
            return try {
                // The single deadline covers the chapter load, the image fetch and validation
                // together.
                withTimeout(timeoutMs) {
                    currentCoroutineContext().ensureActive()
                    if (!stillCurrent()) return@withTimeout null
                    val chapterUrl = checkNotNull(source.sampleChapterUrl)
                    val chapter = loadChapter(chapterUrl)
                    currentCoroutineContext().ensureActive()
                    if (!stillCurrent()) return@withTimeout null
                    // error() throws IllegalStateException, which the generic catch reports as
                    // ISSUE with reading still NOT_CHECKED.
                    if (chapter.optString("kind") != "chapter" || chapter.optBoolean("locked")) {
                        error("An accessible chapter was not available.")
                    }
                    // A missing array gives null and then "", and a missing index gives "", so
                    // both reach the blank check.
                    val firstImage = chapter.optJSONArray("imageUrls")?.optString(0).orEmpty()
                    if (firstImage.isBlank()) error("No chapter image was available.")
                    // This is set before the fetch, so a failed image fetch or validation is
                    // reported against an opened chapter.
                    reading = ConnectorHealth.WORKING
                    val bytes = fetchImage(firstImage, chapterUrl)
                    currentCoroutineContext().ensureActive()
                    if (!stillCurrent()) return@withTimeout null
                    if (!validateImage(bytes)) error("The first page was not a readable image.")
                    ConnectorPhoneResult(
                        sourceId = source.source.id,
                        checkedAt = now(),
                        status = ConnectorHealth.WORKING,
                        reading = reading,
                        images = ConnectorHealth.WORKING,
                        message = "Chapter details and one image opened on this phone. A complete chapter download and offline reading were not tested."
                    )
                }
            } catch (_: TimeoutCancellationException) {
                // If the caller's own coroutine was cancelled, this rethrows instead of reporting
                // a timeout.
                currentCoroutineContext().ensureActive()
                if (!stillCurrent()) null else ConnectorPhoneResult(
                    sourceId = source.source.id,
                    checkedAt = now(),
                    status = ConnectorHealth.LIMITED,
                    reading = reading,
                    images = ConnectorHealth.NOT_CHECKED,
                    message = "This phone check timed out. Check your connection or open the source normally before retrying."
                )
            } catch (error: CancellationException) {
                // TimeoutCancellationException is a subclass, so it must be caught above; this
                // lets any other cancellation propagate.
                throw error
            } catch (error: Exception) {
                if (!stillCurrent()) null else {
                    // Access wins over transient, so a SourceException with status 403 gives
                    // ACCESS_REQUIRED even if it is an IOException.
                    val access = error is SourceException &&
                        (error.statusCode in setOf(401, 403) || error.failureKind in setOf("browser_required", "access"))
                    // Only IOExceptions count as transient. Any IOException that is not a
                    // SourceException counts. A SourceException counts only with status 429 or
                    // 5xx, or failureKind rate_limit, server or network.
                    val transient = error is IOException &&
                        (error !is SourceException || error.statusCode == 429 || error.statusCode in 500..599 || error.failureKind in setOf("rate_limit", "server", "network"))
                    val health = when {
                        access -> ConnectorHealth.ACCESS_REQUIRED
                        transient -> ConnectorHealth.LIMITED
                        else -> ConnectorHealth.ISSUE
                    }
                    val message = when {
                        access -> "The sample needs a normal sign-in or browser check. Open source, complete any normal check, then retry later."
                        transient -> "This sample check could not finish because of the connection, a temporary source error or request limits. Try again later."
                        // This case is reached, for example, when validateImage rejects the bytes
                        // after the chapter loaded.
                        reading == ConnectorHealth.WORKING -> "Chapter details opened, but its first image did not load as readable pixels. Open source or try again later."
                        else -> "The chapter could not be checked on this phone. Check your connection, open source, or try again later."
                    }
                    // The image result is NOT_CHECKED unless the chapter opened.
                    ConnectorPhoneResult(
                        sourceId = source.source.id,
                        checkedAt = now(),
                        status = health,
                        reading = reading,
                        images = if (reading == ConnectorHealth.WORKING) health else ConnectorHealth.NOT_CHECKED,
                        message = message
                    )
                }
            }
        } finally {
            gate.unlock()
        }
    }

    companion object {
        /**
         * Being in the companion object, this gate serialises checks across all instances built
         * with the default.
         */
        private val phoneGate = Mutex()
    }
}

/*
 * Bridges an OkHttp async callback into a cancellable coroutine: a failure resumes it with a
 * network SourceException wrapping the IOException, and a response resumes it with the Response.
 */
package com.evtalio.reader.source

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class CallContinuationCallback(
    private val continuation: CancellableContinuation<Response>,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) {
            continuation.resumeWithException(
                SourceException("Could not connect to the source. Check your connection and try Browse.", e, failureKind = "network"),
            )
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // If the continuation is no longer active, nothing will consume the response, so it is
        // closed here to free the connection.
        if (continuation.isActive) continuation.resume(response) else response.close()
    }
}

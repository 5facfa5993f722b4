/*
 * Cancels the wrapped OkHttp call when invoked, ignoring the cause.
 */
package com.evtalio.reader.source

import okhttp3.Call

internal class CallCancellation(
    private val call: Call,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}

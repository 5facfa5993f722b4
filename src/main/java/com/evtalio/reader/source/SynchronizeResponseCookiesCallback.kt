/*
 * Resumes the waiting coroutine when a CookieManager setCookie call completes, ignoring whether
 * the cookie was accepted and skipping continuations that are no longer active.
 */
package com.evtalio.reader.source

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SynchronizeResponseCookiesCallback(
    private val continuation: CancellableContinuation<Unit>
) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        if (continuation.isActive) continuation.resume(Unit)
    }
}

/*
 * Copies Set-Cookie values from an OkHttp response into the WebView cookie store one at a time,
 * suspending until the store's callback confirms each write before starting the next. Each cookie
 * is stored against the URL of the request that produced the response.
 */
package com.evtalio.reader.source

import android.webkit.CookieManager
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Response

internal suspend fun SourceEngine.synchronizeResponseCookies(setCookies: List<String>, response: Response) {
    val manager = CookieManager.getInstance()
    setCookies.forEach { cookie ->
        suspendCancellableCoroutine { continuation ->
            manager.setCookie(response.request.url.toString(), cookie, SynchronizeResponseCookiesCallback(continuation))
        }
    }
}

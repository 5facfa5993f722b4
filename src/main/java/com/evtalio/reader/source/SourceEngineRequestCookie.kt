/*
 * Reads the cookie string the shared WebView cookie store holds for a URL, or null when it has
 * none.
 */
package com.evtalio.reader.source

import android.webkit.CookieManager

internal fun SourceEngine.requestCookie(url: String): String? = CookieManager.getInstance().getCookie(url)

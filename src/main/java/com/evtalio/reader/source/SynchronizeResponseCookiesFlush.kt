/*
 * Writes the WebView cookie store's in-memory cookies to persistent storage.
 */
package com.evtalio.reader.source

import android.webkit.CookieManager

internal fun SourceEngine.flushCookies() = CookieManager.getInstance().flush()

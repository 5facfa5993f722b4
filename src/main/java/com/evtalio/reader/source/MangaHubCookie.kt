/*
 * Returns the WebView cookie string for the spec's cookie origin, or null.
 */
package com.evtalio.reader.source

import android.webkit.CookieManager

internal suspend fun mangaHubCookie(spec: MangaHubMetadata.RequestSpec): String? =
    CookieManager.getInstance().getCookie(spec.cookieOrigin)

/*
 * Holds a stream URL and its MIME type for native playback.
 */
package com.evtalio.reader

data class AdditionalAnimeNativePlayback(val url: String, val mime: String)

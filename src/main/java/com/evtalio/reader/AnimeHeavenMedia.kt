/*
 * A playable media URL paired with its MIME type.
 */
package com.evtalio.reader

data class AnimeHeavenMedia(val url: String, val mime: String)

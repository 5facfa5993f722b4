/*
 * Reader display settings, defaulting to no gap, 1x speed and zoom, vertical.
 */
package com.evtalio.reader

data class ReaderPrefs(
    val gap: Int = 0,
    val autoSpeed: Float = 1f,
    val zoom: Float = 1f,
    val direction: String = "Vertical"
)

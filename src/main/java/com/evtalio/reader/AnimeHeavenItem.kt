/*
 * A titled anime with id, source URL and optional description.
 */
package com.evtalio.reader

data class AnimeHeavenItem(
    val id: String,
    val title: String,
    val sourceUrl: String,
    val description: String = "",
)

/*
 * One episode with its id, display label and an optional numeric episode number.
 */
package com.evtalio.reader

data class AnimeHeavenEpisode(
    val id: String,
    val label: String,
    val number: Double?,
)

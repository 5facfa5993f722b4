/*
 * Each label prefixes failure messages built by the failure policy.
 */
package com.evtalio.reader

enum class AnimeHeavenOperation(val label: String) {
    SEARCH("Search"),
    EPISODES("Episode list"),
    PLAY("Play"),
    LIBRARY("Anime library"),
    SAVE("Save title"),
}

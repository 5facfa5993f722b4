/*
 * Holds one owner's additional anime items from a provider for a query.
 */
package com.evtalio.reader

data class AdditionalAnimeCatalog(
    val ownerId: String,
    val providerId: String,
    val query: String,
    val items: List<AnimeHeavenItem>
)

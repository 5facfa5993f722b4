/*
 * Holds a connector's id, display name and home value.
 */
package com.evtalio.reader

data class AdditionalAnimeProvider(val id: String, val name: String, val home: String)

/*
 * Holds a rights label, a licence URL and attribution text.
 */
package com.evtalio.reader

data class AnimeRights(val label: String, val licenseUrl: String, val attribution: String)

/*
 * Groups four read-only properties into one value with structural equality.
 */
package com.evtalio.reader.ui

data class MangaCoverEnvironment(
    val owner: String,
    val endpoint: String,
    val online: Boolean,
    val downloadedPages: Map<String, String>
)

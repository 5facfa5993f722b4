/*
 * Content-type function for groups that returns null for every group.
 */
package com.evtalio.reader.ui

val MangaGroupNoContentType: (MangaDownloadGroup) -> Any? = { null }

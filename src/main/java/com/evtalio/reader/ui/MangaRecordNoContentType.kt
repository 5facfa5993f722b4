/*
 * Content-type function for records that returns null for every record.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.DownloadRecord

val MangaRecordNoContentType: (DownloadRecord) -> Any? = { null }

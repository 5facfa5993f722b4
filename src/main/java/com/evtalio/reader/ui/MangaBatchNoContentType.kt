/*
 * Content-type function for batches that returns null for every batch.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.DownloadBatch

val MangaBatchNoContentType: (DownloadBatch) -> Any? = { null }

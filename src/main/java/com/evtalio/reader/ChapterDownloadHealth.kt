/*
 * Holds one download's page count, damaged pages, byte size and repair flag.
 */
package com.evtalio.reader

data class ChapterDownloadHealth(
  val downloadId: String,
  val title: String,
  val pages: Int,
  val damagedPages: List<Int>,
  val bytes: Long,
  val repairable: Boolean,
)

/*
 * Holds one subtitle track: identifier, display label, language and WebVTT text.
 */
package com.evtalio.reader

data class AdditionalAnimeSubtitle(
  val id: String,
  val label: String,
  val language: String,
  val vtt: String,
)

/*
 * One caption: its text with start and end times in milliseconds.
 */
package com.evtalio.reader

data class AnimeCaptionCue(val startMs: Long, val endMs: Long, val text: String)

/*
 * Immutable data record for one FAQ question and its answer, with keywords optional.
 */
package com.evtalio.reader.ui

data class MobileFaqQuestion(
    val id: String,
    val topic: String,
    val question: String,
    val answer: String,
    val keywords: String = "",
)

/*
 * One load problem: a code, a message and an optional page number.
 */
package com.evtalio.reader.ui

data class ReaderLoadIssue(
    val page: Int?,
    val code: String,
    val message: String,
)

/*
 * Holds encoded page bytes with the version and epoch that the page cache compares.
 */
package com.evtalio.reader.ui

data class ReaderEncodedPage(
    val bytes: ByteArray,
    val version: Long,
    val epoch: Long,
    val owner: Any? = null
)

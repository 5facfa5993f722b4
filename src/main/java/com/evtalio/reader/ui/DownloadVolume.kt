/*
 * Holds an available and a total amount as two Long values.
 */
package com.evtalio.reader.ui

internal data class DownloadVolume(
    val available: Long,
    val total: Long
)

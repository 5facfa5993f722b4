/*
 * When invoked, writes its fixed record into the shared deleting state, replacing any earlier
 * value.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState

import com.evtalio.reader.DownloadRecord

internal class DeleteRecordAction(
    private val record: DownloadRecord,
    private val deleting: MutableState<DownloadRecord?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = record
    }
}

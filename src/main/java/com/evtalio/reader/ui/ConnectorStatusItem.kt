/*
 * Renders the row at one index of a lazy list as a ConnectorSourceCard, combining that row's
 * status with screen-wide state passed in once.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evtalio.reader.ConnectorPhoneResult
import com.evtalio.reader.ConnectorSourceStatus

private class ConnectorStatusItem(
    private val items: List<ConnectorSourceStatus>,
    private val now: Long,
    private val phoneResults: Map<String, ConnectorPhoneResult>,
    private val checking: String?,
    private val onCheck: (ConnectorSourceStatus) -> Unit,
    private val onOpen: (ConnectorSourceStatus) -> Unit,
    private val onReport: (ConnectorSourceStatus) -> Unit,
    private val reportPreparing: Boolean,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val status = items[index]
        ConnectorSourceCard(
            status = status,
            now = now,
            phoneResult = phoneResults[status.source.id],
            checking = checking,
            onCheck = { onCheck(status) },
            onOpen = { onOpen(status) },
            onReport = { onReport(status) },
            reportEnabled = !reportPreparing,
        )
    }
}

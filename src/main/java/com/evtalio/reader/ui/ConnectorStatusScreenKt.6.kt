package com.evtalio.reader.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evtalio.reader.ConnectorHealth
import com.evtalio.reader.ConnectorObservation
import com.evtalio.reader.ConnectorPhoneResult
import com.evtalio.reader.ConnectorSourceStatus
import com.evtalio.reader.ConnectorStatusPolicy

@Composable
private fun ConnectorSourceCard(
    status: ConnectorSourceStatus,
    now: Long,
    phone: ConnectorPhoneResult?,
    checking: String?,
    onCheck: () -> Unit,
    onOpen: () -> Unit,
    onReport: () -> Unit,
    reportEnabled: Boolean
) {
    // Expanded state is saved per source id.
    val expandedState = rememberSaveable(status.source.id) { mutableStateOf(false) }
    val stale = status.isStale(now)
    // Only a WORKING result is flagged when stale; stale failures stay unflagged.
    val isWorkingStale = status.status == ConnectorHealth.WORKING && stale
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        color = Panel
    ) {
        // Arguments are positional, and several share a type (Boolean, String?), so a wrong order
        // still compiles.
        ConnectorSourceCardContent(
            status,
            stale,
            phone,
            checking,
            onCheck,
            isWorkingStale,
            expandedState,
            now,
            onReport,
            reportEnabled,
            onOpen
        )
    }
}

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A stale WORKING observation reads "Last passed", because the pass can no longer be vouched for
 * as current; every other status keeps its own label however old the check is.
 */
private fun connectorSourceCardPhaseLabel(now: Long, observation: ConnectorObservation, limit: Int): String =
	if (observation.status == ConnectorHealth.WORKING && ConnectorStatusPolicy.stale(observation.checkedAt,now,limit)) "Last passed" else observation.status.label

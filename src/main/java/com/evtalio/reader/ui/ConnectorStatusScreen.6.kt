package com.evtalio.reader.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.evtalio.reader.ConnectorHealth
import java.text.DateFormat
import java.util.Date

// Date formatter for connector timestamps.
private fun connectorDate(time: Long?): String = if (time == null || time <= 0L) "Not recorded" else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(time))

// Status colour for a connector: working is green, degraded states are orange, anything else is muted.
@Composable
private fun connectorColor(status: ConnectorHealth): Color = when (status) {
    // Only WORKING is green; every other value takes one of the branches below.
    ConnectorHealth.WORKING -> Green
    // A new degraded state must be listed in this branch, or the else branch will show it in the
    // muted colour.
    ConnectorHealth.ISSUE,
    ConnectorHealth.ACCESS_REQUIRED,
    ConnectorHealth.LIMITED -> Orange
    else -> Muted
}

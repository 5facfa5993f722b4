/*
 * Carries one connector report's account session, source id and name, support context and client
 * id.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.SupportReportContext

internal data class ConnectorReportRequest(
    val session: AccountSessionSnapshot,
    val sourceId: String,
    val sourceName: String,
    val details: SupportReportContext,
    val clientId: String,
)

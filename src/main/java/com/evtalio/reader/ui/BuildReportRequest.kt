/*
 * Assembles a connector report request on the IO dispatcher, taking the display name from the
 * matching SourceCatalog entry and the details from ConnectorReportPolicy.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.ConnectorPhoneResult
import com.evtalio.reader.ConnectorReportPolicy
import com.evtalio.reader.ConnectorSourceStatus
import com.evtalio.reader.SourceCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Builds a diagnostic report request for the given source status, keyed by a fresh random id.
 */
internal suspend fun buildReportRequest(
    session: AccountSessionSnapshot,
    source: ConnectorSourceStatus,
    phone: ConnectorPhoneResult?,
): ConnectorReportRequest = withContext(Dispatchers.IO) {
    // first throws NoSuchElementException if no catalog entry has this source id; each call draws
    // a new random UUID, so repeated reports for one source get different client ids.
    ConnectorReportRequest(
        session = session,
        sourceId = source.source.id,
        sourceName = SourceCatalog.entries.first { it.id == source.source.id }.name,
        details = ConnectorReportPolicy.details(source, phone),
        clientId = UUID.randomUUID().toString(),
    )
}

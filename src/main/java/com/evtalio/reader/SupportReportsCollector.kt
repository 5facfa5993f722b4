/*
 * Refreshes the controller's support reports each time the Long flow emits, ignoring the value.
 */
package com.evtalio.reader

import kotlinx.coroutines.flow.FlowCollector

internal class SupportReportsCollector(private val controller: MangaAppController) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {
        controller.refreshSupportReports()
    }
}

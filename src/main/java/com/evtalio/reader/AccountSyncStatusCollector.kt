/*
 * Collects a Long flow, ignoring each value and refreshing the controller's account sync status.
 */
package com.evtalio.reader

import kotlinx.coroutines.flow.FlowCollector

internal class AccountSyncStatusCollector(private val controller: MangaAppController) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {
        controller.refreshAccountSyncStatus()
    }
}

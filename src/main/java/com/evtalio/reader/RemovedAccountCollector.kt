/*
 * Signs the controller out when the removed hosted account in an event is its current account.
 */
package com.evtalio.reader

import kotlinx.coroutines.flow.FlowCollector

internal class RemovedAccountCollector(private val controller: MangaAppController) : FlowCollector<RemovedHostedAccount> {

    override suspend fun emit(value: RemovedHostedAccount) {
        // Both owner id and endpoint must match, so an event for the same id on another API base
        // is ignored.
        if (controller.account?.id == value.owner && controller.apiBase == value.endpoint) {
            controller.accountRemovalConfirmation = value.message
            controller.resetSignedInState()
        }
    }
}

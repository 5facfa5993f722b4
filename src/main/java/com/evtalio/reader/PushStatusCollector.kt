/*
 * On each emitted Long, reads the push registration status from a new store and sets it on the
 * controller.
 */
package com.evtalio.reader

import kotlinx.coroutines.flow.FlowCollector

internal class PushStatusCollector(private val controller: MangaAppController) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {
        controller.pushStatus = PushRegistrationStore(controller.context).status
    }
}

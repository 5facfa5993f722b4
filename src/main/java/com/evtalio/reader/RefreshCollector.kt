/*
 * On each emitted Long, waits 150 ms, then refreshes the controller.
 */
package com.evtalio.reader

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class RefreshCollector(private val controller: MangaAppController) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {
        // This delay suspends rather than blocking the thread.
        delay(150)
        controller.refresh()
    }
}

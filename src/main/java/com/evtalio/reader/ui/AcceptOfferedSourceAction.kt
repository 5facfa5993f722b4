/*
 * Adapts controller.acceptOfferedSourceReader into a no-argument function object usable as a
 * callback.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.MangaAppController

internal class AcceptOfferedSourceAction(
    private val controller: MangaAppController,
) : () -> Unit {
    override fun invoke() {
        controller.acceptOfferedSourceReader()
    }
}

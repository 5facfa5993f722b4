/*
 * Turns a server config into a no-argument callback that asks the controller to browse using only
 * that server's id.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.PersonalServerConfig

internal class BrowsePersonalServerAction(
    private val app: MangaAppController,
    private val server: PersonalServerConfig,
) : () -> Unit {
    override fun invoke() {
        app.browsePersonalServer(server.id)
    }
}

package com.evtalio.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MangaAppController.connectPersonalServerAction(
    config: PersonalServerConfig,
    owner: String,
    onSaved: () -> Unit,
) {
    val validated = config.validated()
    val servers = personalStore.list(owner)
    // Reuse the saved id for this server, matched by id or else by type and URL;
    // a new server gets an id derived from its type and URL.
    val existing = servers
        .firstOrNull { it.id == validated.id }
        ?.id
        ?: servers.firstOrNull { it.type == validated.type && it.baseUrl == validated.baseUrl }?.id
        ?: stableId("${validated.type}:${validated.baseUrl}").take(32)
    val next = validated.copy(id = existing)
    // If the connection test throws, nothing is saved and onSaved is not called.
    withContext(Dispatchers.IO) { personalClient.testConnection(next) }
    // If the account switched during the test, the server is not saved for the old owner.
    if (owner != accountId) return
    personalStore.save(owner, next)
    refresh()
    notice = "Personal server connected."
    onSaved()
}

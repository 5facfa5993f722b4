/*
 * Ties a status snapshot to an owner and endpoint, and treats it as current only for that same
 * non-device owner with a live session and an equivalent valid normalized endpoint.
 */
package com.evtalio.reader

data class ConnectorStatusScope(
    val owner: String,
    val endpoint: String
) {
    fun isCurrent(currentOwner: String?, currentEndpoint: String, sessionCurrent: Boolean): Boolean =
        owner.isNotBlank() && owner != "device" && currentOwner == owner && sessionCurrent &&
            ConnectorStatusPolicy.endpoint(endpoint) != null &&
            ConnectorStatusPolicy.endpoint(endpoint) == ConnectorStatusPolicy.endpoint(currentEndpoint)
}

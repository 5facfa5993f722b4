/*
 * Turns a connector status JSON response into a ConnectorStatusSnapshot on the Default dispatcher,
 * so the parsing runs on a background pool instead of the caller's thread.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.ConnectorStatusPolicy
import com.evtalio.reader.ConnectorStatusScope
import com.evtalio.reader.ConnectorStatusSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Parses the connector status response for the expected owner. */
private suspend fun parseStatusSnapshot(
    response: JSONObject,
    expected: ConnectorStatusScope,
): ConnectorStatusSnapshot = withContext(Dispatchers.Default) {
    // Only the owner from the expected scope is passed to the policy parser.
    ConnectorStatusPolicy.parse(response, expected.owner)
}

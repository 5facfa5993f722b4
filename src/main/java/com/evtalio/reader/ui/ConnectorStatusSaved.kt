/*
 * Reads the cached status snapshot for one scope, then its stored on-phone results, and returns
 * both as a pair.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.ConnectorPhoneResult
import com.evtalio.reader.ConnectorStatusCache
import com.evtalio.reader.ConnectorStatusScope
import com.evtalio.reader.ConnectorStatusSnapshot

internal suspend fun connectorStatusSaved(
    cache: ConnectorStatusCache,
    expected: ConnectorStatusScope,
): Pair<ConnectorStatusSnapshot?, Map<String, ConnectorPhoneResult>> =
    cache.snapshot(expected) to cache.phoneResults(expected)

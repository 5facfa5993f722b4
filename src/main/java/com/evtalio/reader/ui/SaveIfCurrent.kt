package com.evtalio.reader.ui

import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.ConnectorStatusCache
import com.evtalio.reader.ConnectorStatusScope
import com.evtalio.reader.ConnectorStatusSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the status snapshot to the cache only while the captured account session is still current. */
private suspend fun saveIfCurrent(
    session: AccountSessionSnapshot,
    cache: ConnectorStatusCache,
    expected: ConnectorStatusScope,
    result: ConnectorStatusSnapshot,
): Unit = withContext(Dispatchers.IO) {
    // A result whose session is no longer current is dropped without saving.
    if (session.isCurrent()) {
        // Stamped with the wall-clock time of saving, not of fetching.
        cache.save(expected, result, System.currentTimeMillis())
    }
}

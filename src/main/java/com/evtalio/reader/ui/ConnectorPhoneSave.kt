/*
 * Saves an on-phone check result to the cache under the expected scope.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.ConnectorPhoneResult
import com.evtalio.reader.ConnectorStatusCache
import com.evtalio.reader.ConnectorStatusScope

internal suspend fun connectorPhoneSave(
    session: AccountSessionSnapshot,
    cache: ConnectorStatusCache,
    expected: ConnectorStatusScope,
    result: ConnectorPhoneResult,
) {
    // If the session is no longer current, the write is skipped and the result is dropped
    // silently.
    if (!session.isCurrent()) return
    cache.savePhoneResult(expected, result)
}

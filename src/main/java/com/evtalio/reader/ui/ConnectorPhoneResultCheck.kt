/*
 * Runs an on-phone check of one connector source by wiring the engine's chapter loading, image
 * fetching and static image validation into a ConnectorPhoneChecker. The trailing lambda passed to
 * check calls checkOnPhoneStillTracked each time it runs, so it tests the session, app and
 * expected scope as they stand at that moment.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.ConnectorPhoneChecker
import com.evtalio.reader.ConnectorPhoneResult
import com.evtalio.reader.ConnectorSourceStatus
import com.evtalio.reader.ConnectorStatusScope
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.source.SourceEngine

internal suspend fun checkOnPhoneResult(
    engine: SourceEngine,
    status: ConnectorSourceStatus,
    session: AccountSessionSnapshot,
    app: MangaAppController,
    expected: ConnectorStatusScope,
): ConnectorPhoneResult? = ConnectorPhoneChecker(
    loadChapter = engine::loadChapter,
    fetchImage = engine::fetchImage,
    validateImage = { SourceEngine.validateImage(it) },
).check(status) { checkOnPhoneStillTracked(session, app, status, expected) }

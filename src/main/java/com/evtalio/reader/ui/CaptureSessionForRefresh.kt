package com.evtalio.reader.ui

import android.content.Context
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.ConnectorStatusScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Captures the account session for the expected owner off the main thread. */
internal suspend fun captureSessionForRefresh(
    context: Context?,
    expected: ConnectorStatusScope,
): AccountSessionSnapshot? = withContext(Dispatchers.IO) {
    // Throws NullPointerException when context is null; the snapshot is taken for the expected
    // owner.
    AccountSessionSnapshot.capture(context!!, expected.owner)
}

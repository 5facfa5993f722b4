package com.evtalio.reader.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun rememberReaderImageSession(
    ownerScope: String,
    referer: String,
): ReaderImageSession {
    val appContext = LocalContext.current.applicationContext
    // Keyed on scope and referer, so changing either builds a new session; application context
    // keeps the loader off the activity.
    val session = remember(ownerScope, referer) {
        ReaderImageSession(cacheDir = appContext.cacheDir) { sourcePath ->
            readReaderPageBytes(appContext, sourcePath, referer)
        }
    }
    // Keyed on the session, so a replaced session is closed immediately.
    DisposableEffect(session) {
        onDispose { session.close() }
    }
    return session
}

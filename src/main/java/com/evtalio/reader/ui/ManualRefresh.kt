/*
 * Waits 700 ms, then clears the manual refresh flag; finally clears it even on cancellation.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearManualRefreshAfterDelay(manualRefreshing: MutableState<Boolean>) {
    try {
        delay(700)
    } finally {
        manualRefreshing.value = false
    }
}

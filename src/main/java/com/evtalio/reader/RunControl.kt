/*
 * Runs a control block, then decrements controls and schedules an idle-stop check, even when the
 * block throws.
 */
package com.evtalio.reader

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal suspend fun DownloadService.runControl(block: suspend () -> Unit) {
    try { block() } finally { controls.decrementAndGet(); lifecycleScope.launch { stopWhenIdle() } }
}

/*
 * Marks the setup prompt as seen and stores the acknowledgement: silently when notifications are
 * already allowed, otherwise when AppSetupPolicy decides it should open automatically.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState
import com.evtalio.reader.AppSetupPolicy
import com.evtalio.reader.AppSetupPreferences
import com.evtalio.reader.AppSetupStatus
import com.evtalio.reader.MangaAppController

internal fun applySetupPrompt(
    setupStatus: AppSetupStatus,
    setupPreferences: AppSetupPreferences,
    setupSafe: Boolean,
    app: MangaAppController,
    setupSeen: MutableState<Boolean>,
    automaticSetup: MutableState<Boolean>,
) {
    // Skipped once the prompt was seen or is already showing automatically.
    if (!setupSeen.value && setupStatus.notificationsAllowed && !automaticSetup.value) {
        setupPreferences.acknowledge()
        setupSeen.value = true
    } else if (
        AppSetupPolicy.shouldShowAutomatically(
            true,
            setupSeen.value,
            setupStatus,
            setupSafe,
            app.notificationSetupWanted,
        )
    ) {
        setupPreferences.acknowledge()
        setupSeen.value = true
        // Only the policy branch sets this flag.
        automaticSetup.value = true
    }
}

/*
 * Sets the activity's requested orientation back to a saved value when the effect is disposed.
 */
package com.evtalio.reader.ui

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

private class OrientationRestore(
    private val activity: Activity?,
    private val previousOrientation: Int?
) : DisposableEffectResult {
    override fun dispose() {
        // Restoring is skipped when either value is null or the activity is finishing.
        if (activity != null && previousOrientation != null && !activity.isFinishing) {
            activity.requestedOrientation = previousOrientation
        }
    }
}

/*
 * DisposableEffect result that unregisters the listener from its SharedPreferences when the effect
 * leaves the composition.
 */
package com.evtalio.reader.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PreferenceListenerDisposer(private val preferences: SharedPreferences, private val listener: SharedPreferences.OnSharedPreferenceChangeListener) : DisposableEffectResult {
    override fun dispose() = preferences.unregisterOnSharedPreferenceChangeListener(listener)
}

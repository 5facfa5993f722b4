package com.evtalio.reader.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's palette (dark). ink and orange match R.color.evtalio_ink / evtalio_orange.
val ink = Color(0xFF15120F)
val panel = Color(0xFF241F1A)
val orange = Color(0xFFF47B20)
val green = Color(0xFF5DBB63)
val muted = Color(0xFFC5B9AD)
val cream = Color(0xFFF4F5EE)
val textPrimary = cream
val readerMuted = Color(0xFF9A8F85)

// Capitalised forms, used by some screens (their getters take other JVM names than the lower-case ones).
@get:JvmName("inkColor") val Ink = ink
@get:JvmName("panelColor") val Panel = panel
@get:JvmName("orangeColor") val Orange = orange
@get:JvmName("greenColor") val Green = green
@get:JvmName("mutedValue") val Muted = muted

@JvmName("mutedColor")
internal fun getMuted(): Color = muted

@Composable
internal fun EvtaLioTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = orange,
            onPrimary = ink,
            secondary = green,
            background = ink,
            onBackground = cream,
            surface = panel,
            onSurface = cream,
            onSurfaceVariant = muted,
        ),
        content = content,
    )
}

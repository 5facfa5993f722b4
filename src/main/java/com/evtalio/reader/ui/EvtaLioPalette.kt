package com.evtalio.reader.ui

import androidx.compose.ui.graphics.Color

// The app's dark palette, read by the screens under these names (ink and orange are also
// R.color.evtalio_ink and evtalio_orange).
internal val ink = Color(0xFF15120F)
internal val panel = Color(0xFF221D19)
internal val surface = Color(0xFF2D2620)
internal val orange = Color(0xFFF47B20)
internal val green = Color(0xFF7FC48B)
internal val muted = Color(0xFFC5B9AD)
internal val cream = Color(0xFFF4F5EE)
internal val textPrimary = cream
internal val readerMuted = muted
@get:JvmName("getInkColor") internal val Ink = ink
@get:JvmName("getPanelColor") internal val Panel = panel
@get:JvmName("getOrangeColor") internal val Orange = orange
@get:JvmName("getGreenColor") internal val Green = green
@get:JvmName("getMutedColor") internal val Muted = muted

/*
 * Three choices: do nothing, request permission, or open settings.
 */
package com.evtalio.reader

internal enum class NotificationSetupAction { NONE, REQUEST_PERMISSION, OPEN_SETTINGS }

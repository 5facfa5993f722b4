/*
 * Immutable record for one device listed on an account, with a current flag.
 */
package com.evtalio.reader

internal data class AccountDevice(
  val id: String, val name: String, val description: String, val lastActive: String, val current: Boolean
)

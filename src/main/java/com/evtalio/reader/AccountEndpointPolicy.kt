/*
 * Picks the account endpoint, which is the saved value or else the build default, and swaps in the
 * hosted endpoint when that value is a legacy local default.
 */
package com.evtalio.reader

internal object AccountEndpointPolicy {
  const val HOSTED_ENDPOINT = "https://accounts.example/v1"
  private val legacyDefaults = setOf(
    "https://192.168.1.107:8849/v1",
    "https://127.0.0.1:8849/v1"
  )

  fun resolve(saved: String?, buildDefault: String, hostedMigrationApplied: Boolean = false): String {
    val resolved = saved ?: buildDefault
    // Swaps only while the migration is pending and the build targets the hosted endpoint;
    // surrounding whitespace and trailing slashes are ignored when matching.
    return if (
      !hostedMigrationApplied &&
      buildDefault == HOSTED_ENDPOINT &&
      resolved.trim().trimEnd('/') in legacyDefaults
    ) HOSTED_ENDPOINT else resolved
  }
}

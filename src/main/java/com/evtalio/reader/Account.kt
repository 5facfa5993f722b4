/*
 * Serializes an account's id, email and name to and from a JSON object.
 */
package com.evtalio.reader

import org.json.JSONObject

internal data class Account(val id: String, val email: String, val name: String) {
  fun toJson(): JSONObject = JSONObject().put("id", id).put("email", email).put("name", name)
  /**
   * A missing name is tolerated, while a missing id or email makes getString throw.
   */
  companion object { fun fromJson(j: JSONObject) = Account(j.getString("id"), j.getString("email"), j.optString("name")) }
}

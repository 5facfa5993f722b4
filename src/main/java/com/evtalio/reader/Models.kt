/*
 * Hashes text to SHA-256 hex ids and filters JSON arrays by element type.
 */
package com.evtalio.reader

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each byte becomes two lowercase hex digits, so results are 64 characters long.
 */
fun stableId(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

@JvmName("stableIdOf")
fun String.stableId(): String = stableId(this)

fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull(this::optJSONObject)

fun JSONArray.strings(): List<String> =
    (0 until length()).map(this::optString).filter { it.isNotBlank() }

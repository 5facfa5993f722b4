/*
 * Holds one personal server's connection settings. validated() checks the identifier, name, type,
 * address and credentials, then returns a copy with a trimmed name and the address normalized by
 * PersonalServerPolicy. fromJson applies it to every record it reads, and toString leaves the
 * credentials out.
 */
package com.evtalio.reader

import java.util.UUID
import org.json.JSONObject

data class PersonalServerConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val type: String,
    val baseUrl: String,
    val apiKey: String = "",
    val username: String = "",
    val password: String = "",
) {
    fun validated(): PersonalServerConfig {
        // The identifier must be 32 lowercase hex digits or the hyphenated 8-4-4-4-12 form that
        // UUID.randomUUID().toString() produces; uppercase hex fails.
        require(Regex("[0-9a-f]{32}|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(id)) { "The personal server identifier is invalid." }
        require(name.trim().length in 1..100 && type in setOf("Komga", "Kavita")) {
            "Choose a name and a supported personal-server type."
        }
        val normalized = PersonalServerPolicy.normalizeBase(baseUrl)
        // CR and LF are refused in every credential, and each one has a length cap.
        require(apiKey.length <= 4096 && username.length <= 256 && password.length <= 4096 &&
            listOf(apiKey, username, password).all { '\r' !in it && '\n' !in it }) {
            "The connection credentials are invalid."
        }
        // Kavita needs an API key, while Komga accepts either a key or both a username and a
        // password.
        require(apiKey.isNotBlank() || (type == "Komga" && username.isNotBlank() && password.isNotBlank())) {
            "Enter an API key, or a Komga username and password."
        }
        return copy(name = name.trim(), baseUrl = normalized)
    }

    internal fun toJson() = JSONObject()
        .put("id", id).put("name", name).put("type", type).put("baseUrl", baseUrl)
        .put("apiKey", apiKey).put("username", username).put("password", password)

    override fun toString() =
        "PersonalServerConfig(id=$id, name=$name, type=$type, credentials=<private>)"

    companion object {
        internal fun fromJson(j: JSONObject) = PersonalServerConfig(
            j.getString("id"), j.getString("name"), j.getString("type"),
            j.getString("baseUrl"), j.optString("apiKey"), j.optString("username"),
            j.optString("password"),
        ).validated()
    }
}

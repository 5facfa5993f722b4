/*
 * Stores each owner's personal-server configs as one encrypted preferences entry, named by
 * stableId(owner). list decrypts and parses the whole entry. save and remove rebuild the full list
 * and pass it to write, which encrypts it again under a fresh IV. The public methods are
 * synchronized, so these read-modify-write cycles do not interleave on one instance.
 */
package com.evtalio.reader

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps each profile's personal-server connections in preferences, encrypted
 * with an AES/GCM key held in the Android Keystore.
 */
internal class PersonalServerStore(context: Context) {
    private val prefs = context.getSharedPreferences("private-personal-servers", Context.MODE_PRIVATE)
    /**
     * The Keystore is consulted on every access, and a key is generated only when the alias is
     * absent. If the Keystore loses the key, a new one is made, and it cannot open entries written
     * before.
     */
    private val key: SecretKey
        get() {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val existing = store.getKey(alias, null) as? SecretKey
            if (existing != null) return existing
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build())
            return generator.generateKey()
        }

    @Synchronized fun list(owner: String): List<PersonalServerConfig> {
        val entry = stableId(owner)
        val stored = prefs.getString(entry, null) ?: return emptyList()
        // Any failure in decoding, decryption or parsing is reported as a single
        // IllegalStateException. This includes a different key and altered stored data.
        return try {
            val envelope = JSONObject(stored)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)))
                // The owner's entry key is bound as associated data.
                updateAAD(entry.toByteArray(Charsets.UTF_8))
            }
            JSONArray(String(cipher.doFinal(Base64.decode(envelope.getString("value"), Base64.NO_WRAP)), Charsets.UTF_8))
                .objects().map { PersonalServerConfig.fromJson(it) }
        } catch (_: Exception) {
            throw IllegalStateException("Saved personal-server connections could not be unlocked. Reconnect them on this device.")
        }
    }

    @Synchronized fun save(owner: String, config: PersonalServerConfig): PersonalServerConfig {
        val candidate = config.validated()
        // If the stored entry cannot be unlocked, list throws here. Saving then stays blocked
        // until clearOwner removes the entry.
        val current = list(owner)
        // When 20 configs are stored, a new id fails with IllegalArgumentException. An id already
        // present is still accepted, and the replaced config moves to the end of the list.
        if (current.size >= 20 && current.none { it.id == candidate.id }) require(false) {
            "This device supports up to 20 personal-server connections per profile."
        }
        write(owner, (current.filterNot { it.id == candidate.id } + candidate))
        return candidate
    }

    @Synchronized fun remove(owner: String, id: String) {
        write(owner, list(owner).filterNot { it.id == id })
    }

    /**
     * Deletes the entry without decrypting it, so this is the only method that still works when
     * list cannot unlock the entry.
     */
    @Synchronized fun clearOwner(owner: String) {
        if (!prefs.edit().remove(stableId(owner)).commit()) {
            throw IllegalStateException("Could not clear this profile's personal-server connections.")
        }
    }

    private fun write(owner: String, values: List<PersonalServerConfig>) {
        val entry = stableId(owner)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // No IV is passed, so the cipher chooses one. It is read back from cipher.iv and
            // stored beside the ciphertext so that list can decrypt.
            init(Cipher.ENCRYPT_MODE, key)
            updateAAD(entry.toByteArray(Charsets.UTF_8))
        }
        val envelope = JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("value", Base64.encodeToString(cipher.doFinal(JSONArray(values.map(PersonalServerConfig::toJson)).toString().toByteArray(Charsets.UTF_8)), Base64.NO_WRAP))
        // commit writes synchronously and reports failure, and a failure here becomes an exception
        // rather than lost data.
        if (!prefs.edit().putString(entry, envelope.toString()).commit()) {
            throw IllegalStateException("The personal-server connection could not be saved securely.")
        }
    }

    private companion object { const val alias = "evtalio-personal-servers-v1" }
}

/*
 * Persists push registration state in a private SharedPreferences file: the installation id, the
 * SDK flags, the acknowledged binding with its owner, token hash and time, and a status line.
 * Writes use commit, so they are synchronous, and those wrapped in check throw when the write
 * fails.
 */
package com.evtalio.reader

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

internal class PushRegistrationStore(context: Context) {
    private val values = context.getSharedPreferences("evtalio-push", Context.MODE_PRIVATE)

    val existingInstallation: String?
        get() = values.getString("installationId", null)?.takeIf { PushPolicy.installation(it) }

    fun installation(): String {
        // The id is created once and then reused; a stored value that is not a canonical UUID is
        // replaced with a new one.
        return existingInstallation ?: UUID.randomUUID().toString().also {
            check(values.edit().putString("installationId", it).commit())
        }
    }

    val sdkStarted: Boolean get() = values.getBoolean("sdkStarted", false)
    fun sdkStarted(value: Boolean) {
        values.edit().putBoolean("sdkStarted", value).commit()
    }

    val resetRequired: Boolean get() = values.getBoolean("sdkResetRequired", false)
    fun resetRequired(value: Boolean) {
        values.edit().putBoolean("sdkResetRequired", value).commit()
    }

    val binding: String get() = values.getString("binding", "").orEmpty()
    val owner: String get() = values.getString("owner", "").orEmpty()
    val tokenHash: String get() = values.getString("tokenHash", "").orEmpty()
    val acknowledgedAt: Long get() = values.getLong("acknowledgedAt", 0)
    val hasBinding: Boolean get() = binding.isNotBlank()

    fun acknowledge(account: String, binding: String, tokenHash: String, now: Long) {
        check(values.edit().putString("owner", account)
            .putString("binding", binding)
            .putString("tokenHash", tokenHash)
            .putLong("acknowledgedAt", now)
            .commit())
    }

    /**
     * The SDK flags and status stay; the installation id is removed only when resetInstallation is
     * true.
     */
    fun clearBinding(resetInstallation: Boolean = false) {
        val editor = values.edit()
            .remove("binding")
            .remove("owner")
            .remove("tokenHash")
            .remove("acknowledgedAt")
        if (resetInstallation) {
            editor.remove("installationId")
        }
        editor.commit()
    }

    val status: String
        get() = values.getString("status", "Hosted push is off. Phone checks remain available.").orEmpty()

    fun status(text: String) {
        // Unchanged text causes no write and no change signal.
        if (text == status) {
            return
        }
        values.edit().putString("status", text.take(400)).commit()
        // The companion counter is shared by every instance, so observers of changes can refresh
        // after any status write.
        changes.value = changes.value + 1L
    }

    companion object {
        val changes = MutableStateFlow(0L)
    }
}

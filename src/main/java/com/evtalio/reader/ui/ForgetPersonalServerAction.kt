/*
 * A click callback that only stores its server in a shared state holder as the one to forget and
 * removes nothing itself.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState
import com.evtalio.reader.PersonalServerConfig

internal class ForgetPersonalServerAction(
    private val server: PersonalServerConfig,
    private val forget: MutableState<PersonalServerConfig?>,
) : () -> Unit {
    override fun invoke() {
        forget.value = server
    }
}

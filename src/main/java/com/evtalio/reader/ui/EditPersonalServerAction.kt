package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState
import com.evtalio.reader.PersonalServerConfig

internal class EditPersonalServerAction(
    private val server: PersonalServerConfig,
    private val editing: MutableState<PersonalServerConfig?>,
    private val connecting: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Sets the server to edit before raising connecting, within one click.
     */
    override fun invoke() {
        editing.value = server
        connecting.value = true
    }
}

/*
 * Draws one row of a lazy list for a personal server, showing its name and type followed by
 * Browse, Edit and Forget buttons. Each button's click handler is a small callback object built
 * with remember, so recomposition reuses it while its keys are unchanged. Browse hands the server
 * id to the controller. Edit and Forget only write the state holders that the caller passes in.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.PersonalServerConfig

class PersonalServerItem(
    private val items: List<Any>,
    private val app: MangaAppController,
    private val editing: MutableState<PersonalServerConfig?>,
    private val connecting: MutableState<Boolean>,
    private val forget: MutableState<PersonalServerConfig?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast assumes that the entry at this index is a PersonalServerConfig, and any other
        // type throws ClassCastException.
        val server = items[index] as PersonalServerConfig
        Column(
            modifier = Modifier.padding(vertical = 6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("${server.name} · ${server.type}", fontWeight = FontWeight.SemiBold)
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                // Keyed on both the controller and the server, so a new controller instance
                // produces a new callback.
                val openServer: () -> Unit = remember(app, server) {
                    BrowsePersonalServerAction(app, server)
                }
                // Browse is disabled while app.busy is true, but Edit and Forget stay enabled.
                TextButton(onClick = openServer, enabled = !app.busy) {
                    Text("Browse")
                }
                // Keyed only on server, so a new editing or connecting state does not replace the
                // remembered action.
                val editServer: () -> Unit = remember(server) {
                    EditPersonalServerAction(server, editing, connecting)
                }
                TextButton(onClick = editServer) {
                    Text("Edit")
                }
                val forgetServer: () -> Unit = remember(server) {
                    ForgetPersonalServerAction(server, forget)
                }
                TextButton(onClick = forgetServer) {
                    Text("Forget")
                }
            }
        }
    }
}

package com.evtalio.reader.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeConnectorEntry
import com.evtalio.reader.ConnectorPhoneResult
import com.evtalio.reader.ConnectorStatusPolicy
import com.evtalio.reader.ConnectorStatusScope
import com.evtalio.reader.ConnectorStatusSnapshot
import com.evtalio.reader.MangaAppController

// It holds small state readers and writers used by the connector status screen,
// plus a check that a snapshot still matches the current account, API base and endpoint.
private fun currentStatus(state: MutableState<ConnectorStatusSnapshot?>) = state.value

private fun phoneResults(state: MutableState<Map<String, ConnectorPhoneResult>>) = state.value

private fun isFlagSet(state: MutableState<Boolean>) = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readMessage(state: MutableState<String?>) = state.value

private fun readTitle(state: MutableState<String?>) = state.value

private fun isToggled(state: MutableState<Boolean>) = state.value

/**
 * Reads longValue, the primitive accessor, so the elapsed count is not boxed.
 */
private fun readElapsed(state: MutableLongState) = state.longValue

private fun connectorEntries(state: MutableState<List<AnimeConnectorEntry>>) = state.value

private fun sessionSnapshot(state: MutableState<AccountSessionSnapshot?>) = state.value

private fun setToggled(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun selectedEntry(state: MutableState<AnimeConnectorEntry?>) = state.value

private fun pendingEntry(state: MutableState<AnimeConnectorEntry?>) = state.value

private fun reportRequest(state: MutableState<ConnectorReportRequest?>) = state.value

private fun isConfirmed(state: MutableState<Boolean>) = state.value

private fun setConfirmed(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * True only when the scope still accepts this account, API base and snapshot flag, and both
 * endpoints agree once passed through the same ConnectorStatusPolicy.endpoint call.
 */
private fun isCurrentSnapshot(scope: ConnectorStatusScope, controller: MangaAppController, snapshot: AccountSessionSnapshot): Boolean {
  // With no signed-in account a null id is passed on, so scope.isCurrent decides that case instead
  // of this function failing.
  val accountId = controller.account?.id
  // The endpoint comparison runs only after scope.isCurrent returns true.
  return scope.isCurrent(accountId, controller.apiBase, snapshot.isCurrent) &&
    ConnectorStatusPolicy.endpoint(snapshot.endpoint) == ConnectorStatusPolicy.endpoint(scope.endpoint)
}

/*
 * Shows the controller's notice as a short snackbar, offering Undo when a removal is pending; runs
 * the undo if chosen, then dismisses that notice.
 */
package com.evtalio.reader.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.evtalio.reader.MangaAppController

internal suspend fun showNoticeSnackbar(
    app: MangaAppController,
    snackbar: SnackbarHostState,
) {
    val notice = app.notice ?: return
    // Captured before suspending, so the undo targets the removal pending when the snackbar
    // appeared.
    val undoId = app.pendingUndoId
    val result = snackbar.showSnackbar(
        message = notice,
        actionLabel = if (undoId == null) null else "Undo",
        withDismissAction = undoId != null,
        duration = SnackbarDuration.Short,
    )
    if (result == SnackbarResult.ActionPerformed && undoId != null) {
        app.undoRemoval(undoId)
    }
    app.dismissNotice(notice)
}

package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState
import com.evtalio.reader.SourceSite
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for one personal shortcut's Remove shortcut button. It carries the shared sheet state so each row can
 * remember a single action object.
 */
internal class AllSourcesSheetSiteAction(
    private val site: SourceSite,
    private val changeSource: suspend (String, String) -> Unit,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val targetUrl: MutableState<String>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Remove this shortcut by id, without a custom address.
        allSourcesSheetChange(changeSource, scope, saving, targetUrl, error, null, site.id)
    }
}

package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evtalio.reader.SourceSite
import kotlinx.coroutines.CoroutineScope

/**
 * Draws one row per site index. The name takes the spare width and the Remove shortcut button sits at the end.
 */
internal class AllSourcesSheetItem(
    private val sites: List<SourceSite>,
    private val changeSource: suspend (String, String) -> Unit,
    private val scope: CoroutineScope,
    private val targetUrl: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside sites throws here.
        val site = sites[index]
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = site.name, modifier = Modifier.weight(1f))
            TextButton(
                onClick = run {
                    // The action is rebuilt only when changeSource, the coroutine scope, targetUrl
                    // or site changes; saving and error are not keys, so it keeps the state
                    // objects it was first built with.
                    remember(changeSource, this@AllSourcesSheetItem.scope, targetUrl, site) {
                        AllSourcesSheetSiteAction(
                            site = site,
                            changeSource = changeSource,
                            scope = this@AllSourcesSheetItem.scope,
                            saving = saving,
                            targetUrl = targetUrl,
                            error = error,
                        )
                    }
                },
                enabled = !saving.value,
                content = ComposableSingletonsEvtaLioAppKt.removeShortcutLabel,
            )
        }
    }
}

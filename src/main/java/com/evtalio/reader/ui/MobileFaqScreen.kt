/*
 * Shows a full-screen dialog where the user searches help questions by text and narrows them to
 * one topic. The query and the chosen topic id go to MobileFaqContent.search, which reruns only
 * when either changes. Its results drive either an empty state with a reset button or a lazy list
 * built by MobileFaqItemsContent, which shares the expandedIds state. MobileFaqAnswer draws one
 * question, and tapping anywhere on it calls the toggle it is given.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The id is the value the topic chip stores and compares against the selected topic; the title is
 * only the chip label.
 */
data class MobileFaqTopic(val id: String, val title: String)

/** Account → Support → Help & FAQ: searchable Android help, full screen. */
@Composable
fun MobileFaqScreen(onDismiss: () -> Unit, onAskForHelp: () -> Unit) {
    val query = remember { mutableStateOf("") }
    val topic = remember { mutableStateOf<String?>(null) }
    /**
     * Ids of opened answers, handed to the item content below; it is not keyed on query or topic,
     * so a new search does not reset it.
     */
    val expandedIds = remember { mutableStateOf(listOf<String>()) }
    /**
     * Keyed on both inputs, so typing or switching chips recomputes the results, while other
     * recompositions reuse them; a null topic is what the All topics chip selects.
     */
    val results = remember(query.value, topic.value) { MobileFaqContent.search(query.value, topic.value) }
    /**
     * With the platform width off, the dialog fills the screen; with decorFitsSystemWindows off,
     * the Surface applies the safe drawing insets itself so content stays clear of the system
     * bars.
     */
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing), color = ink) {
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Help & FAQ", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClick = onDismiss) { Text("Close") }
                }
                // Every edit passes through sanitizeQuery before it is stored, so the field shows
                // the sanitized text rather than the raw keystrokes.
                OutlinedTextField(
                    query.value,
                    { query.value = MobileFaqContent.sanitizeQuery(it) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Search Android help") },
                    placeholder = { Text("Downloads, bookmarks, recovery…", fontSize = 13.sp) },
                    trailingIcon = { if (query.value.isNotEmpty()) TextButton(onClick = { query.value = "" }) { Text("Clear", fontSize = 12.sp) } },
                    singleLine = true,
                )
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The count is the size of the whole question set, not the number of current
                    // results.
                    FilterChip(topic.value == null, { topic.value = null }, label = { Text("All topics (${MobileFaqContent.questions.size})") })
                    MobileFaqContent.topics.forEach { item ->
                        FilterChip(topic.value == item.id, { topic.value = item.id }, label = { Text(item.title) })
                    }
                }
                // Clearing both query and topic at once gets the user out of an empty result,
                // whichever filter caused it.
                if (results.isEmpty()) {
                    Text("No answers match this search.", color = muted)
                    TextButton(onClick = { query.value = ""; topic.value = null }) { Text("Reset search & topic") }
                } else {
                    // Weight 1f gives the list the height left over, so the Ask for help button
                    // below stays on screen.
                    LazyColumn(Modifier.weight(1f)) {
                        val content = MobileFaqItemsContent(results, expandedIds)
                        // Keying items on the question id keeps each row's composition state with
                        // its question when filtering removes or reorders rows.
                        items(results.size, key = { results[it].id }) { index -> content(this, index) }
                    }
                }
                TextButton(onClick = onAskForHelp) { Text("Ask for help") }
            }
        }
    }
}

/**
 * The whole row is the tap target, and the answer text is composed only while expanded is true.
 */
@Composable
fun MobileFaqAnswer(question: MobileFaqQuestion, expanded: Boolean, onToggle: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 10.dp)) {
        Text(question.question, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        if (expanded) Text(question.answer, color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

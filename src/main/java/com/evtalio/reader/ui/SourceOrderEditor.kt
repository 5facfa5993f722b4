/*
 * Shows the source list as a scrolling column where a row moves by its drag handle or by up and
 * down arrows, and reports each finished move as a new id list. A drag lives in one shared state
 * value: the pointer handler creates it on a handle press, updates its pointer position on each
 * move and clears it on release. The rows read it to offset themselves, and a separate effect
 * reads it to auto-scroll near the edges. The rows are not reordered locally; they shift only
 * visually until new ids are passed back in.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.geometry.Offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.evtalio.reader.MangaSourceOrder
import com.evtalio.reader.SourceSite

/**
 * ids is the current order, catalog supplies the rows through MangaSourceOrder.resolve, and
 * homeCount only feeds the hint text; drags and arrows both report moves through the same
 * scroll-pinning callback.
 */
@Composable
fun SourceOrderEditor(ids: List<String>, homeCount: Int, catalog: List<SourceSite>, onOrderChange: (List<String>) -> Unit) {
  val state = rememberLazyListState()
  // Row data is rebuilt only when ids or catalog change, not on each drag update.
  val order = remember(ids, catalog) { MangaSourceOrder.resolve(ids, catalog) }
  // The pointer handler below is keyed only on state and direction and outlives changes to ids, so
  // it reads the latest list through this state instead of a captured parameter.
  val currentIds by rememberUpdatedState(ids)
  // Keep the first visible item pinned while the list is reordered.
  val moveKeepingScroll = remember(onOrderChange, state) {
    { moved: List<String> ->
      state.requestScrollToItem(state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset)
      onOrderChange(moved)
    }
  }
  // Read through updated state for the same reason as currentIds, since the gesture handler is not
  // restarted when this lambda changes.
  val currentOnOrderChange by rememberUpdatedState(moveKeepingScroll)
  val direction = LocalLayoutDirection.current
  val density = LocalDensity.current
  // Null while nothing is dragged; only the pointer handler sets or clears it, and onSizeChanged
  // fills in the row height.
  var dragging by remember { mutableStateOf<SourceDrag?>(null) }
  // Auto-scroll while a dragged row is held near the top or bottom edge.
  LaunchedEffect(dragging?.id, state, density) {
    val autoScrollEdge = with(density) { 48.dp.toPx() }
    val dragAutoScrollStep = with(density) { 10.dp.toPx() }
    // The keys include only the dragged id, so pointer moves within one drag do not restart this
    // loop.
    if (dragging == null) return@LaunchedEffect
    // Waits one frame before the first scroll, then scrolls at most once per frame.
    withFrameNanos {}
    while (true) {
      val drag = dragging ?: return@LaunchedEffect
      val viewport = state.layoutInfo.viewportSize.height
      // Each factor is 1 at its edge and falls to 0 one edge width inward. At density 1 the edge
      // is 48 and the step 10, so a pointer at y 12 gives topFactor 0.75 and, far from the bottom,
      // a scroll of -7.5 per frame; a pointer above the list clamps to the full step.
      val topFactor = (1f - drag.pointerY / autoScrollEdge).coerceIn(0f, 1f)
      val bottomFactor = (1f - (viewport - drag.pointerY) / autoScrollEdge).coerceIn(0f, 1f)
      // Equal factors, such as both 0 in the middle of a tall list, cancel and skip the call.
      if (topFactor != bottomFactor) state.scrollBy((bottomFactor - topFactor) * dragAutoScrollStep)
      // Rechecked because scrollBy suspends and the drag may have ended meanwhile.
      if (dragging == null) return@LaunchedEffect
      withFrameNanos {}
    }
  }
  val activeDrag = dragging
  // Taken from ids rather than the resolved rows; -1 when nothing is dragged.
  val draggedIndex = activeDrag?.let { ids.indexOf(it.id) } ?: -1
  val dropIndex = activeDrag?.dropIndex(state, draggedIndex)
  Column(
    Modifier.fillMaxWidth().heightIn(max = 460.dp).padding(horizontal = 12.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Text("Drag a handle or use the arrows to move a source. The first $homeCount appear on Home.", Modifier.padding(start=8.dp,bottom=8.dp), color=muted, fontSize=13.sp)
    LazyColumn(
      Modifier.fillMaxWidth()
        .pointerInput(state, direction) {
          awaitEachGesture {
            val start = awaitFirstDown(requireUnconsumed = false)
            // In right-to-left layouts the handle sits at the right, so x is mirrored to measure
            // from the start edge that handleAt expects.
            val startPosition = if (direction == LayoutDirection.Rtl) Offset(size.width - start.position.x, start.position.y) else start.position
            // Each new press replaces the drag; a press off every handle leaves it null, and the
            // gesture is then only watched for release.
            dragging = state.handleAt(startPosition)?.let { id ->
              val rowTop = state.layoutInfo.visibleItemsInfo.firstOrNull { item -> item.key == id }?.offset ?: 0
              // The grab offset is the press's distance below the row top, used to keep the same
              // point of the row under the finger; an id missing from the current ids starts no
              // drag.
              currentIds.indexOf(id).takeIf { it >= 0 }?.let { SourceDrag(id, start.position.y, start.position.y - rowTop, it) }
            }
            while (true) {
              val event = awaitPointerEvent()
              // Follows the pointer that began the gesture, falling back to any still pressed
              // pointer once it is gone.
              val change = event.changes.firstOrNull { it.id == start.id } ?: event.changes.firstOrNull { it.pressed }
              val drag = dragging
              if (change == null || !change.pressed) {
                // Commit the move once the pointer is released.
                if (drag != null) {
                  dragging = null
                  val current = currentIds
                  val from = current.indexOf(drag.id)
                  // The drop target is computed against the latest ids. With a,b,c,d, from 0 and
                  // to 2, removing a leaves b,c,d and inserting at 2 gives b,c,a,d.
                  val to = drag.dropIndex(state, from)
                  if (from >= 0 && to in current.indices && to != from) {
                    currentOnOrderChange(current.toMutableList().apply { add(to, removeAt(from)) })
                  }
                }
                return@awaitEachGesture
              }
              // Without a drag, moves are neither tracked nor consumed.
              if (drag == null) continue
              if (direction == LayoutDirection.Rtl && !change.position.x.isFinite()) continue
              // A non-finite y keeps the last pointer position. deltaY is the total move since the
              // press and becomes the row offset when the dragged row is off screen.
              val position = change.position.y.let { value -> if (value.isFinite()) value else drag.pointerY }
              dragging = drag.copy(pointerY = position, deltaY = position - start.position.y)
              change.consume()
            }
          }
        },
      state = state,
      contentPadding = PaddingValues(bottom = 18.dp),
    ) {
      itemsIndexed(order, key = { _, site -> site.id }) { index, site ->
        val drag = dragging
        val isDragged = site.id == drag?.id
        // The dragged row follows the pointer from its laid-out top, which moves while the list
        // scrolls. Rows between the dragged index and the drop index shift by the dragged
        // row's size toward the gap; dragging 1 to 3 moves rows 2 and 3 up.
        val offset = if (isDragged) drag?.let { d -> state.layoutInfo.visibleItemsInfo.firstOrNull { it.key == d.id }?.let { d.pointerY - d.grabOffset - it.offset } ?: d.deltaY } ?: 0f
          else if (draggedIndex < 0 || index == draggedIndex || dropIndex == null) 0f
          else if (draggedIndex < dropIndex && index in (draggedIndex + 1)..dropIndex) -(drag?.size ?: 0f)
          else if (draggedIndex > dropIndex && index in dropIndex until draggedIndex) drag?.size ?: 0f
          else 0f
        // zIndex draws the dragged row above the rows it passes, and onSizeChanged stores its
        // height as the distance other rows shift by; translationY moves rows only when drawn, so
        // layout and item offsets stay unchanged.
        HeroCard(Modifier.zIndex(if (isDragged) 1f else 0f)
          .fillMaxWidth()
          .onSizeChanged { if (site.id == dragging?.id) dragging = dragging?.copy(size = it.height.toFloat()) }
          .graphicsLayer { translationY = offset; shadowElevation = if (isDragged) 10f else 0f }) {
          Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The semantics override lets screen readers hear whether this row is the one being
            // moved.
            Icon(Icons.Default.DragIndicator, "Drag", Modifier.size(34.dp).semantics {
              contentDescription = if (isDragged) "Moving ${site.name}" else "Drag to reorder ${site.name}"
            }, tint=muted)
            Row(Modifier.weight(1f).padding(start=8.dp)) {
              Text(site.name, Modifier.weight(1f), color=cream, fontWeight = if (isDragged) FontWeight.Bold else FontWeight.Normal, maxLines=1, fontSize=14.sp)
            }
            IconButton({
              // The arrows look the row up in ids rather than using index; an id absent from ids
              // gives -1 and no change.
              val old = ids.indexOf(site.id)
              val target = old - 1
              if (old > 0) currentOnOrderChange(ids.toMutableList().apply { add(target, removeAt(old)) })
            }, enabled = index > 0, modifier= Modifier.size(42.dp)) { Icon(Icons.Default.KeyboardArrowUp, "Move ${site.name} up", tint=cream) }
            IconButton({
              val old = ids.indexOf(site.id)
              val target = old + 1
              // Only rows before the last id move down; with four ids, the row at index 3 stays.
              if (old in 0 until ids.lastIndex) currentOnOrderChange(ids.toMutableList().apply { add(target, removeAt(old)) })
            }, enabled = index in 0 until (order.size - 1), modifier= Modifier.size(42.dp)) { Icon(Icons.Default.KeyboardArrowDown, "Move ${site.name} down", tint=cream) }
          }
        }
      }
    }
  }
}

// The id of the row whose drag handle lies under the position. The handle sits at the row's start
// and is about as wide as the row is tall.
private fun LazyListState.handleAt(position: Offset): String? =
  layoutInfo.visibleItemsInfo.firstOrNull { item ->
    position.y >= item.offset && position.y < item.offset + item.size && position.x < item.size
  }?.key as? String

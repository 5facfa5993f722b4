/*
 * Draws a manga cover in a clipped box and shows a shortened text description until a bitmap is
 * available. MangaImage builds a CoverSource from its arguments and the optional cover
 * environment. rememberCoverDrawState keeps one draw state per source and loads bitmaps through
 * CoverImageResources whenever the measured size changes. The box size passes from onSizeChanged
 * to the loading effect through a shared MutableStateFlow, and drawWithCache crops the state's
 * current image to fit the box.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.CoverImagePolicy
import com.evtalio.reader.DownloadRecord
import com.evtalio.reader.OfflineMangaCovers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.math.roundToInt

/**
 * Null by default, and MangaImage ignores any provided environment when it is given no mangaId.
 */
val LocalMangaCoverEnvironment = compositionLocalOf<MangaCoverEnvironment?> { null }

internal fun downloadCoverPages(downloads: List<DownloadRecord>): Map<String, String> =
    buildMap {
        downloads.forEach { download ->
            val page = download.localPages.firstOrNull()
            // Only complete downloads with a non-blank first local page count, and the first such
            // download for each manga id wins: for two complete records of manga A with first
            // pages p1 and then p2, A maps to p1.
            if (download.state == "complete" && page != null && page.isNotBlank() && download.mangaId !in this) {
                put(download.mangaId, page)
            }
        }
    }

@Composable
private fun rememberCoverDrawState(
    source: CoverSource,
    sizes: MutableStateFlow<IntSize>,
): CoverDrawState {
    val context = LocalContext.current.applicationContext
    // Keyed on source, so a changed url, retry count or environment value creates a fresh state
    // and drops the old image. The initial image comes only from the cache, only for generation 0,
    // and only when the current size already yields a target.
    val state = remember(source) {
        val target = CoverImagePolicy.target(sizes.value.width, sizes.value.height)
        CoverDrawState(
            if (source.generation == 0 && target != null) {
                CoverImageResources.cached(CoverRequest(source, target))
            } else {
                null
            },
        )
    }
    LaunchedEffect(source) {
        // With no url and no offline key there is nothing to fetch, so the placeholder stays.
        if (source.url.isBlank() && source.offlineKey == null) return@LaunchedEffect
        // A retry clears the cached bitmaps for this source, so the loads below fetch again
        // instead of reusing them.
        if (source.generation > 0) CoverImageResources.invalidate(source)
        // distinctUntilChanged stops resizes that map to the same target from reloading, and
        // collectLatest cancels an in-flight load when the target changes.
        sizes.map { CoverImagePolicy.target(it.width, it.height) }
            .distinctUntilChanged()
            .collectLatest { target ->
                if (target == null) return@collectLatest
                val request = CoverRequest(source, target)
                try {
                    val bitmap = CoverImageResources.cached(request)
                        ?: CoverImageResources.load(context, request)
                    state.show(bitmap)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed load keeps the text placeholder visible.
                } catch (e: OutOfMemoryError) {
                    // A failed load keeps the text placeholder visible.
                }
            }
    }
    return state
}

@Composable
fun MangaImage(
	url: String,
	referer: String,
	modifier: Modifier,
	description: String,
	shape: Shape = RoundedCornerShape(14.dp),
	retry: Int = 0,
	mangaId: String? = null,
) {
	val coverEnvironment = LocalMangaCoverEnvironment.current
		?.takeIf { mangaId != null }
	// An offline key needs both a mangaId and an environment; without them the cover can come only
	// from the url.
	val offlineKey = if (mangaId == null || coverEnvironment == null) {
		null
	} else {
		OfflineMangaCovers.Key(coverEnvironment.owner, coverEnvironment.endpoint, mangaId)
	}
	val downloadedPage = mangaId?.let { coverEnvironment?.downloadedPages?.get(it) }
	// With no environment, the source counts as online.
	val source = CoverSource(
		url = url,
		referer = referer,
		generation = retry,
		offlineKey = offlineKey,
		downloadedPage = downloadedPage,
		online = coverEnvironment?.online ?: true,
	)
	// Shared with the loading effect, and IntSize.Zero until the first measure.
	val sizes = remember { MutableStateFlow(IntSize.Zero) }
	val draw = rememberCoverDrawState(source, sizes)
	Box(
		modifier
			.onSizeChanged { size ->
				// Show an already cached bitmap for the new size right away.
				if (retry == 0) {
					// Skipped on retries because the effect invalidates this source's cache, and
					// showing a stale cached bitmap here would undo the retry.
					CoverImagePolicy.target(size.width, size.height)
						?.let { target ->
							CoverImageResources.cached(CoverRequest(source, target))?.let(draw::show)
						}
				}
				sizes.value = size
			}
			.clip(shape)
			.background(panel)
			.drawWithCache {
				val image = draw.image
				val crop = image?.let {
					CoverImagePolicy.crop(
						width = it.width,
						height = it.height,
						outputWidth = size.width.roundToInt(),
						outputHeight = size.height.roundToInt(),
					)
				}
				onDrawWithContent {
					// With no image or no crop, the content (the text placeholder) is drawn.
					// Otherwise only the cropped bitmap is drawn across the box, which hides the
					// text.
					if (image == null || crop == null) {
						drawContent()
					} else {
						drawImage(
							image = image,
							srcOffset = IntOffset(crop.left, crop.top),
							srcSize = IntSize(crop.width, crop.height),
							dstOffset = IntOffset.Zero,
							dstSize = IntSize(crop.outputWidth, crop.outputHeight),
						)
					}
				}
			}
			.clearAndSetSemantics { contentDescription = description; role = Role.Image },
		contentAlignment = Alignment.Center,
	) {
		// The placeholder shows at most the first 45 characters of the description, over up to
		// three lines with an ellipsis. The box's cleared semantics keep it from being announced
		// apart from the image description.
		Text(
			description.take(45),
			Modifier.padding(12.dp),
			color = muted,
			fontSize = 14.sp,
			overflow = TextOverflow.Ellipsis,
			maxLines = 3,
		)
	}
}

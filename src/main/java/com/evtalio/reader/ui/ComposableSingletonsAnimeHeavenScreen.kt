/*
 * Holds prebuilt composable lambdas for the anime screen: muted explanatory and empty-state texts,
 * a "Find episode or season" hint, and short action labels. Each is built once by
 * composableLambdaInstance under its own integer key, so every use shares one instance. The
 * LazyItemScope ones fit item slots of a lazy list, and the RowScope ones fit row-scoped slots.
 * The one two-argument lambda fits a plain slot with no receiver.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

// Composable contents of the anime screen, created once under fixed group keys.
internal object ComposableSingletonsAnimeHeavenScreen {
    /**
     * The first parameter lets the lambda fill a lazy list item slot; the scope itself is unused.
     * The key must differ from every other key in this object. muted is read inside the lambda,
     * so the colour is read on each composition rather than fixed when this object is created.
     */
    internal val introText: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1471745066,
            false,
            @Composable { _: LazyItemScope ->
                Text(
                    "Choose a title to see its episode list. Video starts only after you tap Play. No provider website, popups or advertising scripts are opened here.",
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 19.sp
                )
                // The explicit Unit makes the block's value Unit, matching the declared Function3
                // return type.
                Unit
            }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Covers a title that yields no episodes at all; noMatchingEpisodesText covers the different
     * case where filters remove every episode.
     */
    internal val noEpisodesText: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1469297585,
            false,
            @Composable { _: LazyItemScope ->
                Text(
                    "No accessible episodes were found for this title.",
                    color = muted,
                    fontSize = 14.sp
                )
                Unit
            }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * At 11 sp with an 18 sp line height, this is the smallest of the muted list texts, sized for
     * a longer three-sentence note.
     */
    internal val libraryNoteText: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -2027183173,
            false,
            @Composable { _: LazyItemScope ->
                Text(
                    "Save keeps this title in Anime library, separate from manga and Free classics. Watched episodes can retain your account's saved place. Videos stay streaming only; availability can change.",
                    color = muted,
                    fontSize = 11.sp,
                    lineHeight = 18.sp
                )
                Unit
            }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * This is the only lambda here without a receiver, so it fits a slot that expects plain
     * composable content; its 12 sp size matches the row labels.
     */
    internal val findEpisodePlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -567517478,
        false,
        @Composable { Text("Find episode or season", fontSize = 12.sp) }) as Function2<Composer, Int, Unit>

    /**
     * Uses 13 sp, between the 14 sp empty-title message and the 12 sp intro, and it too takes the
     * shared muted colour.
     */
    internal val noMatchingEpisodesText: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            232439538,
            false,
            @Composable { _: LazyItemScope ->
                Text(
                    "No episodes match these filters.",
                    color = muted,
                    fontSize = 13.sp
                )
                Unit
            }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * The three row labels all use 12 sp, so buttons placed in one row keep the same text size.
     */
    internal val searchLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            630672011,
            false,
            @Composable { _: RowScope -> Text("Search", fontSize = 12.sp) }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The RowScope is ignored here as well; the lambda only draws the label text.
     */
    internal val reportProblemLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -961025941,
            false,
            @Composable { _: RowScope -> Text("Report problem", fontSize = 12.sp) }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The lambda draws only its text, so starting playback from the saved place is left to
     * whatever control hosts this label.
     */
    internal val playFromSavedPlaceLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            939873573,
            false,
            @Composable { _: RowScope -> Text("Play from saved place", fontSize = 12.sp) }) as Function3<RowScope, Composer, Int, Unit>
}

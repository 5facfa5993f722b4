/*
 * Holds five prebuilt composable lambdas for the anime player: two fullscreen icons and three text
 * labels. Each is wrapped by composableLambdaInstance once, when the object is first used, under
 * its own integer group key. Because they are fields of an object, every reader gets the same
 * instance. The two-argument ones fit plain content slots, and the three-argument ones take a
 * RowScope receiver first.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtalio.reader.R

// Composable contents of the anime player, created once under fixed group keys.
internal object ComposableSingletonsAnimeHeavenPlayer {
    /**
     * The cast exposes the lambda as a function of the current Composer and an Int of change
     * flags, the two extra parameters every composable call carries.
     */
    internal val enterFullscreenIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        834551778,
        false,
        @Composable {
            // contentDescription is the text accessibility services read for this icon-only
            // control, and the size fixes it at 24 dp whatever the drawable's own size.
            Icon(
                painter = painterResource(R.drawable.ic_fullscreen_enter),
                contentDescription = "Enter fullscreen",
                modifier = Modifier.size(24.dp)
            )
            Unit
        }) as Function2<Composer, Int, Unit>

    /**
     * Same shape as enterFullscreenIcon but with the exit drawable, so either one can fill the
     * same slot.
     */
    internal val exitFullscreenIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1879202327,
        false,
        @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_fullscreen_exit),
                contentDescription = "Exit fullscreen",
                modifier = Modifier.size(24.dp)
            )
            Unit
        }) as Function2<Composer, Int, Unit>

    /**
     * The RowScope parameter lets this lambda fill a row-scoped content slot; the scope is ignored
     * and only text is drawn.
     */
    internal val closeLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1871929638,
        false,
        @Composable { _: RowScope -> Text("Close") }) as Function3<RowScope, Composer, Int, Unit>

    internal val retryEpisodeLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        743910051,
        false,
        @Composable { _: RowScope -> Text("Retry episode") }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Only this label sets an explicit size, 11 sp; the other two labels take whatever text style
     * the surrounding slot supplies.
     */
    internal val reloadEpisodeLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        468761309,
        false,
        @Composable { _: RowScope -> Text("Reload episode", fontSize = 11.sp) }) as Function3<RowScope, Composer, Int, Unit>
}

/*
 * Draws the app's brand lockup in Compose: a drawable mark beside a bold, two-colored, single-line
 * wordmark, with an optional smaller tagline beneath it. BrandLockup reuses BrandMark for the
 * mark. The caller's modifier is applied only to the outer row, so markSize alone sets the mark's
 * size.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.R

@Composable
fun BrandMark(modifier: Modifier = Modifier, size: Dp = 36.dp) {
    // A null contentDescription leaves the mark out of screen readers. ContentScale.Fit keeps the
    // drawable's aspect ratio inside the square, which is 36 dp by 36 dp by default.
    Image(
        painter = painterResource(id = R.drawable.evtalio_brand_mark),
        contentDescription = null,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit
    )
}

@Composable
fun BrandLockup(
    modifier: Modifier = Modifier,
    markSize: Dp = 36.dp,
    wordmarkSize: TextUnit = 20.sp,
    tagline: String? = null
) {
    Row(
        // Mark, wordmark and tagline are exposed to accessibility as one merged node.
        modifier = modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BrandMark(size = markSize)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The first span takes the theme's onBackground color, so it follows light and dark
            // schemes, while the second span keeps a fixed color. maxLines 1 with softWrap off
            // truncates with an ellipsis rather than wrapping.
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = MaterialTheme.colorScheme.onBackground)) { append("Manga") }
                    withStyle(SpanStyle(color = orange)) { append("Trail") }
                },
                fontSize = wordmarkSize,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.6).sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
            // When tagline is null no second Text is composed, so the 2 dp column gap below the
            // wordmark does not appear.
            if (tagline != null) {
                Text(
                    tagline,
                    color = muted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

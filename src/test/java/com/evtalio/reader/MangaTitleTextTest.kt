/*
 * Checks how MangaTitleText cleans a title run together with its alternate name.
 */
package com.evtalio.reader

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MangaTitleTextTest {
    @Test
    fun trailingHotIsDroppedOnlyForTheMatchingMangaHubSlug() {
        // The trailing "Hot" is cut only when the URL's slug matches the cleaned title:
        // solo-leveling drops it, other-title keeps it.
        val joined = "Solo LevelingHot나 혼자만 레벨업"
        assertEquals("Solo Leveling", MangaTitleText.cleanJoinedAlternate(joined, "https://mangahub.io/manga/solo-leveling/"))
        assertEquals("Solo LevelingHot", MangaTitleText.cleanJoinedAlternate(joined, "https://mangahub.io/manga/other-title"))
    }
}

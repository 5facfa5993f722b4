/*
 * Checks the archive import rules on plain strings. Images are recognised by extension regardless
 * of case, and macOS metadata folders are excluded. Drive-prefixed or parent-directory names make
 * safeName throw, and pages are sorted in natural order.
 */
package com.evtalio.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveImportPolicyTest {
    @Test
    fun namesExtensionsAndPageOrderFollowTheImportRules() {
        assertTrue(ArchiveImportPolicy.isImage("Chapter 1/002.WEBP"))
        assertFalse(ArchiveImportPolicy.isImage("__MACOSX/002.webp"))
        assertFalse(ArchiveImportPolicy.isImage("Chapter 1/notes.txt"))
        assertEquals("Chapter 1/002.webp", ArchiveImportPolicy.safeName("Chapter 1/002.webp"))
        assertTrue(runCatching { ArchiveImportPolicy.safeName("C:/pages/002.webp") }.isFailure)
        assertTrue(runCatching { ArchiveImportPolicy.safeName("pages/../002.webp") }.isFailure)
        // Natural order compares digit runs as numbers, so "page2.jpg" comes before "page10.jpg",
        // where plain string order would put it after.
        assertEquals(listOf("page2.jpg", "page10.jpg"), listOf("page10.jpg", "page2.jpg").sortedWith(ArchiveImportPolicy.naturalOrder))
    }
}

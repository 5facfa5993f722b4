/*
 * Tests the chapter read-state rules on a fixed entry of three chapters, the third locked. Marks,
 * positions and merges each return a new entry, and status, counts and event times are read back
 * from it. The merge test checks that the newest mark per chapter wins whichever copy is passed
 * first.
 */
package com.evtalio.reader

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChapterReadPolicyTest {
    private fun chapter(n: Int, locked: Boolean = false) =
        MangaChapter(stableId("https://asurascans.com/comics/night-garden/chapter/$n"), "Chapter $n", "https://asurascans.com/comics/night-garden/chapter/$n", n.toDouble(), locked)
    /**
     * Chapters 1 and 2 are open and chapter 3 is locked, so bulk marks reach only two chapters.
     */
    private val chapters = listOf(chapter(1), chapter(2), chapter(3, locked = true))
    private val entry = LibraryEntry(MangaTitle(stableId("https://asurascans.com/comics/night-garden"), "Night Garden", "https://asurascans.com/comics/night-garden", "asura", chapters = chapters))

    @Test
    fun marksCountOnlyKnownChaptersAndAReadChapterStaysReadWhenReopened() {
        val all = ChapterReadPolicy.markAll(entry, "read", 10L)
        // The locked chapter is left unread and not counted as unread.
        assertEquals(listOf("read", "read", "unread"), chapters.map { ChapterReadPolicy.status(all, it) })
        assertEquals(2 to 0, ChapterReadPolicy.readCount(all) to ChapterReadPolicy.unreadCount(all))
        // Recording a position on an already read chapter returns an equal entry, so reopening it
        // keeps it read.
        assertEquals(all, ChapterReadPolicy.recordPosition(all, chapters[0], 20L))
        val partway = ChapterReadPolicy.recordPosition(entry, chapters[1], 30L)
        // A position without complete = true makes the chapter partial, stamped with the given
        // time of 30.
        assertEquals("partial" to 30L, ChapterReadPolicy.status(partway, chapters[1]) to ChapterReadPolicy.latestEventTime(partway, chapters[1]))
        assertEquals("read", ChapterReadPolicy.status(ChapterReadPolicy.recordPosition(partway, chapters[1], 40L, complete = true), chapters[1]))
        // Marking all unread at time 50 overrides the reads made at time 10.
        assertEquals(List(2) { "unread" }, chapters.take(2).map { ChapterReadPolicy.status(ChapterReadPolicy.markAll(all, "unread", 50L), it) })
    }

    @Test
    fun theNewestMarkForAChapterWinsWhenTwoCopiesMerge() {
        // Copy A marks both chapters read at time 100; copy B then marks chapter 1 unread at 200.
        // After the merge, chapter 1 is unread and chapter 2 read.
        val phoneA = ChapterReadPolicy.mark(ChapterReadPolicy.mark(entry, chapters[0], "read", 100L), chapters[1], "read", 100L)
        val phoneB = ChapterReadPolicy.mark(phoneA, chapters[0], "unread", 200L)
        val merged = ChapterReadPolicy.merge(phoneA, phoneB)
        assertEquals(listOf("unread", "read"), chapters.take(2).map { ChapterReadPolicy.status(merged, it) })
        assertEquals(merged.chapterStates.toSet(), ChapterReadPolicy.merge(phoneB, phoneA).chapterStates.toSet())
        // An entry merged with itself is unchanged, so an applied row is not rewritten.
        assertEquals(phoneA, ChapterReadPolicy.merge(phoneA, phoneA))
    }
}

/*
 * Exercises Home, Library and the per-title Library options dialog through the Compose UI, with
 * the owner signed in before each test. The helper saved writes a library entry straight into
 * LocalStore before launch, so a test starts with a known title and a chosen number of known
 * chapters. Tests then drive shelves, removal and restore, read marks, chapter checks, source
 * ordering, shortcuts and a source change. Several tests finish by reading LocalStore or semantics
 * nodes directly, to check what the UI changed. inDialog limits matches to dialog content, so
 * labels that also appear behind the dialog, such as shelf names, are not hit.
 */
package com.evtalio.reader

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.evtalio.stubs.Website
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home, Library and Library options, from the app's start against the stand-ins. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeLibraryTest {
    @get:Rule val screen = createEmptyComposeRule()
    private val app = AppTestSupport()
    /**
     * The signed-in user's id, set by signIn before each test and used as the LocalStore owner for
     * seeded entries.
     */
    private lateinit var owner: String

    @Before fun signIn() { owner = app.signIn() }
    @After fun stop() = app.stop()

    /** A title saved on the phone with the first [known] of its chapters, as a library check last saw it. */
    private fun saved(title: Website.Title, known: Int = title.chapters): MangaTitle {
        // Chapter ids come from stableId of each chapter URL, and numbers run 1.0 through known.
        // So known = 10 on an 11-chapter site leaves exactly chapter 11 for a check to find.
        val chapters = (1..known).map { MangaChapter(stableId(title.chapterUrl(it)), "Chapter $it", title.chapterUrl(it), it.toDouble()) }
        val manga = MangaTitle(stableId(title.url), title.name, title.url, "Asura Scans", "", chapters)
        // highestKnownChapterNumber equals known, so only chapters above it count as new to a
        // library check.
        LocalStore(app.context).use { it.put(owner, LibraryEntry(manga, highestKnownChapterNumber = known.toDouble())) }
        return manga
    }

    /**
     * At least one node, not exactly one, because a title can appear in more than one place at
     * once.
     */
    private fun wait(text: String) = screen.waitUntilAtLeastOneExists(hasText(text), 10_000)
    private fun inDialog(text: String): SemanticsNodeInteraction = screen.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun openLibraryOptions(title: String) {
        screen.onNodeWithText("Library").performClick()
        wait(title)
        // The ⋮ button's OnClick semantics action is invoked directly rather than through a
        // simulated touch.
        screen.onNodeWithText("⋮").performSemanticsAction(SemanticsActions.OnClick)
        // A substring match, so the options dialog counts as open once any "Series status" text is
        // shown.
        screen.waitUntilAtLeastOneExists(hasText("Series status", substring = true), 10_000)
    }

    @Test
    fun aShelvedTitleMovesToItsShelf() {
        saved(app.website.addTitle("night-walker", chapters = 3))
        app.launch()
        openLibraryOptions("Night Walker")
        // The dialog's "Paused" is chosen here. Later, the unscoped "Paused" at the shelf step is
        // the shelf tab.
        inDialog("Paused").performClick()
        screen.onNodeWithText("Reading").performClick()
        // The Reading shelf must now be empty, because its only title moved.
        wait("No titles on this shelf.")
        screen.onNodeWithText("Paused").performClick()
        screen.onNodeWithText("Night Walker").assertExists()
    }

    @Test
    fun aRemovedTitleComesBackWithUndoAndFromRecentlyRemoved() {
        saved(app.website.addTitle("night-walker", chapters = 3))
        app.launch()
        openLibraryOptions("Night Walker")
        inDialog("Remove from library").performClick()
        inDialog("Remove").performClick()
        // Undo is pressed right after Remove, before the prompt can go away.
        screen.onNodeWithText("Undo").performClick()
        wait("Night Walker")

        screen.onNodeWithText("⋮").performSemanticsAction(SemanticsActions.OnClick)
        inDialog("Remove from library").performClick()
        inDialog("Remove").performClick()
        wait("Your library is empty. Add titles from a source on Home.")
        screen.onNodeWithText("Account").performClick()
        // Recently removed may lie below the visible part of the Account screen, so it is scrolled
        // into view first.
        screen.onNodeWithText("Recently removed").performScrollTo().performClick()
        inDialog("Restore").performClick()
        screen.onNodeWithText("Library").performClick()
        wait("Night Walker")
    }

    @Test
    fun markAllReadCountsEveryChapterRead() {
        saved(app.website.addTitle("night-walker", chapters = 3))
        app.launch()
        openLibraryOptions("Night Walker")
        // Three chapters were saved and none is read yet.
        inDialog("3 unread · 0 read").assertExists()
        inDialog("Mark read").performClick()
        wait("0 unread · 3 read")
    }

    @Test
    fun checkingForNewChaptersShowsNew() {
        // The site lists 11 chapters but the saved entry knows only 10, so the check should find
        // chapter 11.
        val manga = saved(app.website.addTitle("night-walker", chapters = 11), known = 10)
        app.launch()
        screen.onNodeWithText("Library").performClick()
        screen.onNodeWithText("Check for new chapters").performClick()
        wait("NEW")
        // The check also writes the new chapter into the stored entry, raising its list from 10 to
        // 11 chapters.
        assertEquals(11, LocalStore(app.context).use { it.entry(owner, manga.id) }!!.manga.chapters.size)
    }

    @Test
    fun reorderedSourcesLeadHome() {
        app.launch()
        screen.onAllNodesWithText("View All").onFirst().performClick()
        screen.onNodeWithText("Reorder").performClick()
        screen.onNodeWithContentDescription("Move ManhuaPlus up").performSemanticsAction(SemanticsActions.OnClick)
        screen.onNodeWithText("Done").performClick()
        screen.onNodeWithText("Close").performClick()
        // Source tiles are found as clickable nodes whose text contains ".com". Their order is the
        // order they appear on Home.
        val tiles = screen.onAllNodes(hasClickAction() and hasText(".com", substring = true)).fetchSemanticsNodes()
        // The last text value of each tile is its domain. After ManhuaPlus moves up one place it
        // comes first, ahead of asurascans.com.
        assertEquals(listOf("manhuaplus.com", "asurascans.com"), tiles.take(2).map { it.config[SemanticsProperties.Text].last().text })
    }

    @Test
    fun aDraggedSourceStaysUnderTheFingerWhileTheListScrolls() {
        app.launch()
        screen.onAllNodesWithText("View All").onFirst().performClick()
        screen.onNodeWithText("Reorder").performClick()
        val list = screen.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasContentDescription("Atsumaru", substring = true)))
        // The list is scrolled 100 px first, so it has room to scroll back while the row is
        // dragged.
        list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100f) }
        val row = screen.onNodeWithContentDescription("Drag to reorder Atsumaru").fetchSemanticsNode().boundsInRoot
        val listBounds = list.fetchSemanticsNode().boundsInRoot
        // With the clock paused, the drag's effect is measured after exactly 100 ms of frames.
        screen.mainClock.autoAdvance = false
        // Pulling the row down also scrolls the list back under it.
        list.performTouchInput { down(Offset(row.center.x - listBounds.left, row.center.y - listBounds.top)); moveBy(Offset(0f, 60f)) }
        screen.mainClock.advanceTimeBy(100)
        // The moved row's top should sit 60 px below where it started, with a 2 px tolerance, even
        // though the list scrolls. Its description changes to "Moving Atsumaru" while it is
        // dragged.
        assertEquals(row.top + 60f, screen.onNodeWithContentDescription("Moving Atsumaru").fetchSemanticsNode().boundsInRoot.top, 2f)
    }

    @Test
    fun aSavedShortcutIsListedAndRemoved() {
        app.launch()
        screen.onAllNodesWithText("View All").onFirst().performClick()
        screen.onNode(hasSetTextAction() and hasText("Website address")).performTextInput("https://reader.example.org/")
        screen.onNodeWithText("Save source").performClick()
        val list = screen.onAllNodes(hasScrollToNodeAction()).onLast()
        // The scroll is retried for up to 20 s, with failures swallowed, until the saved
        // shortcut's "Remove shortcut" row exists and is reached.
        screen.waitUntil(20_000) { runCatching { list.performScrollToNode(hasText("Remove shortcut")) }.isSuccess }
        screen.onNodeWithText("Personal website", substring = true).assertExists()
        screen.onNodeWithText("Remove shortcut").performClick()
        screen.waitUntilDoesNotExist(hasText("Remove shortcut"), 20_000)
    }

    @Test
    fun aTitleMovesToAnotherSource() {
        val manga = saved(app.website.addTitle("night-walker", chapters = 3))
        val other = app.website.addTitle("night-walker", chapters = 4, shape = Website.Shape.WordPress)
        app.launch()
        openLibraryOptions("Night Walker")
        // The last scrollable node inside the dialog is scrolled until "Change source" is in view.
        screen.onAllNodes(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).onLast().performScrollToNode(hasText("Change source"))
        inDialog("Change source").performClick()
        screen.onNode(hasSetTextAction() and hasText("New manga title HTTPS address")).performTextInput(other.url)
        inDialog("Load chapters").performClick()
        // Chapter 4 exists only on the new WordPress-shaped source, so seeing it means that
        // source's chapters have loaded.
        screen.waitUntilAtLeastOneExists(hasText("Chapter 4", substring = true) and hasAnyAncestor(isDialog()), 10_000)
        screen.onAllNodes(hasText("Chapter 2", substring = true) and hasAnyAncestor(isDialog())).onFirst().performClick()
        inDialog("Keep original source in my library").assertExists()
        inDialog("Confirm source change").performClick()
        wait("Alternate source saved. Both sources retain their own progress and bookmarks.")
        // Both ids are looked up: the original under manga.id and the new source under
        // stableId(other.url). A missing entry would give null.
        val sources = LocalStore(app.context).use { store -> listOf(manga.id, stableId(other.url)).map { store.entry(owner, it)?.manga?.url } }
        // Keeping the original source means both entries stay, each with its own URL.
        assertEquals(listOf(manga.url, other.url), sources)
    }
}

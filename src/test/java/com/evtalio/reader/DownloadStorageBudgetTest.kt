/*
 * Checks that the download storage budget counts only image files and refuses a write that would
 * pass the limit without running it.
 */
package com.evtalio.reader

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadStorageBudgetTest {
    private val root = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "downloads")

    @Test
    fun storageLimitRefusesAPageThatWouldPassIt() = runBlocking {
        File(root, "title/chapter").mkdirs()
        File(root, "title/chapter/0001.img").writeBytes(ByteArray(900 * 1024))
        File(root, "title/chapter/notes.txt").writeBytes(ByteArray(4096))
        // The limit is 1 MiB (1024 KiB) with 900 KiB in use. A 100 KiB commit reaches 1000 KiB and
        // passes. Usage is measured from the files and the block writes none, so 200 KiB more
        // makes 1100 KiB and is refused.
        val budget = DownloadStorageBudget({ DownloadSettings(storageLimitMiB = 1) }, { DownloadStorageBudget.imageBytes(root) })
        // The 4096-byte notes.txt is left out; only the .img file's 900 KiB counts.
        assertEquals(900L * 1024, DownloadStorageBudget.imageBytes(root))

        assertEquals("written", budget.commit(100L * 1024) { "written" })
        var wrote = false
        val refused = runCatching { budget.commit(200L * 1024) { wrote = true } }.exceptionOrNull()
        assertEquals(DownloadStorageLimitException::class, refused!!::class)
        // The refused commit never ran its block.
        assertFalse(wrote)
    }
}

// Stand-in for the phone (not the app's code): the host of the start command (tools/start.sh). It starts the stand-ins
// of stubs/ (the app keeps its hosted account-service address, routed to the local one) with Play services, runs
// MainActivity under Robolectric, prints what the screen shows after each step (texts, buttons, fields, numbered) and
// takes typed commands until `quit`, answering the system's permission dialog and document picker when told to.
package com.evtalio.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodesToMap
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h891dp", shadows = [PlayServicesStub.Availability::class, VideoEngine::class, VideoEngine.Player::class],
    instrumentedPackages = ["com.google.android.gms.common"])
class Phone {
    private val help = "commands: tap N|TEXT · type N TEXT · scroll N|TEXT up|down · swipe N|TEXT up|down · back · wait · jobs · job ID · allow · deny · " +
        "pick FILE · shot FILE.png · quit"

    private lateinit var system: PhoneSystem

    @Test
    fun run() {
        val activity = startApp()
        println(help)
        while (true) {
            // Between prompts the phone's clock stands still: it moves only inside settle, 16 ms a
            // frame, so a delay never fires while a command is being typed, as it would on a real
            // phone.
            settle()
            show()
            print("> ")
            System.out.flush()
            val line = readlnOrNull()?.trim() ?: break
            if (line == "quit") break
            runCatching { command(activity, line) }.onFailure { println("! ${it.message ?: it}") }
        }
    }

    private fun startApp(): Activity {
        AndroidKeyStoreStub.install()
        val stands = StandIns.start()
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        PlayServicesStub.install(context)
        println("account service: https://accounts.example/v1 (the app's own address, served at ${stands.apiBase})")
        StandIns.online(context)
        system = PhoneSystem(context)
        // Frames come with the phone's clock (settle moves it), so an endless animation can't hold a step.
        ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(Class.forName("com.evtalio.reader.MainActivity").asSubclass(Activity::class.java)).setup().get()
    }

    /**
     * Runs [millis] of the phone's time on the main looper a frame at a time (its delays fire, the screen is laid out),
     * with short real pauses so the app's background work progresses; the system starts and stops services meanwhile,
     * and with [jobs] runs the one-shot jobs that are due.
     */
    private fun settle(millis: Long = 1000, jobs: Boolean = false) {
        repeat((millis / 16).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            composeRoots().forEach { it.measureAndLayoutForTest() }
            system.step(jobs)
            Thread.sleep(8)
        }
    }

    private var nodes = listOf<SemanticsNode>()
    private var merged = mapOf<Int, SemanticsNode>()
    private var unmerged = mapOf<Int, SemanticsNode>()

    private fun show() {
        val shown = mutableListOf<SemanticsNode>()
        println("---- screen")
        composeRoots().forEach { root ->
            merged = root.semanticsOwner.getAllSemanticsNodesToMap(useUnmergedTree = false)
            unmerged = root.semanticsOwner.getAllSemanticsNodesToMap(useUnmergedTree = true)
            walk(root.semanticsOwner.rootSemanticsNode, 0, shown)
        }
        nodes = shown
    }

    private fun walk(node: SemanticsNode, depth: Int, shown: MutableList<SemanticsNode>) {
        val config = node.config
        val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val field = config.getOrNull(SemanticsProperties.EditableText)?.text
        val description = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val clickable = config.getOrNull(SemanticsActions.OnClick) != null
        val disabled = if (SemanticsProperties.Disabled in config) " (disabled)" else ""
        val scrollable = config.getOrNull(SemanticsActions.ScrollBy) != null
        val progress = config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)
        // A clickable area around a list (the reader's pages) merges the list into itself: its parts come unmerged.
        val children = (if (clickable && scrollable) unmerged[node.id]?.children ?: node.children else node.children)
            .filter { it.layoutInfo.isPlaced }
            .map { child -> if (child.config.isMergingSemanticsOfDescendants) merged[child.id] ?: child else child }
        val label = when {
            field != null -> "field \"$field\"" + (text?.let { " ($it)" } ?: "")
            clickable -> "[${text ?: description ?: "button"}]$disabled"
            text != null -> text
            description != null -> "<$description>"
            scrollable -> "(scrollable)"
            progress == ProgressBarRangeInfo.Indeterminate -> "(loading)"
            progress != null -> "(progress ${(progress.current * 100 / progress.range.endInclusive.coerceAtLeast(0.01f)).toInt()}%)"
            children.isEmpty() && node.parent?.config?.contains(SemanticsActions.ScrollBy) == true -> "(item, no text)"
            else -> null
        }
        if (label != null) {
            shown += node
            println("${"  ".repeat(depth.coerceAtMost(6))}${shown.size}. $label")
        }
        children.forEach { walk(it, if (label != null) depth + 1 else depth, shown) }
    }

    private fun find(what: String): SemanticsNode = what.toIntOrNull()?.let { nodes[it - 1] } ?: nodes.first { node ->
        val config = node.config
        config.getOrNull(SemanticsProperties.Text)?.any { it.text.equals(what, true) } == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.any { it.equals(what, true) } == true
    }

    private fun command(activity: Activity, line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        // tap and type go through semantics actions, not touch or keys: a tap calls the click
        // action with no pointer events, so press feedback and pointer handlers that a real tap
        // reaches never run, and type replaces the field's whole text at once.
        when (word) {
            "tap" -> find(rest).config.let { if (SemanticsProperties.Disabled in it) println("! disabled") else it[SemanticsActions.OnClick].action?.invoke() }
            "type" -> find(rest.substringBefore(' ')).config[SemanticsActions.SetText].action?.invoke(AnnotatedString(rest.substringAfter(' ', "")))
            "scroll" -> {
                val target = rest.substringBeforeLast(' ')
                val amount = if (rest.endsWith("up")) -600f else 600f
                // Scrolling jumps a fixed 600 px through the scroll action, with no drag or fling,
                // unlike a finger on a real screen.
                val node = generateSequence(find(target)) { it.parent }.first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                node.config[SemanticsActions.ScrollBy].action?.invoke(0f, amount)
            }
            "swipe" -> {
                // A finger drawn 300 px up or down from the middle of the control over a third of a second.
                val at = find(rest.substringBeforeLast(' ')).boundsInWindow.center
                val step = if (rest.endsWith("up")) -15f else 15f
                val down = SystemClock.uptimeMillis()
                fun touch(action: Int, moved: Int) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y + step * moved, 0)
                    .let { activity.window.decorView.dispatchTouchEvent(it); it.recycle() }
                touch(MotionEvent.ACTION_DOWN, 0)
                (1..20).forEach { settle(16); touch(MotionEvent.ACTION_MOVE, it) }
                touch(MotionEvent.ACTION_UP, 20)
            }
            "back" -> (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
            "wait" -> settle(4000, jobs = true)
            "jobs" -> system.jobs().ifEmpty { listOf("no pending jobs") }.forEach(::println)
            "job" -> system.runJob(rest.trim().toInt())
            "allow", "deny" -> println(SystemDialogs.answerPermission(activity, word == "allow"))
            "pick" -> println(SystemDialogs.pick(activity, File(rest)))
            "shot" -> screenshot(File(rest.ifBlank { "screen.png" }))
            else -> println(help)
        }
    }

    private fun screenshot(file: File) {
        val roots = windowRoots()
        val main = roots.first()
        val bitmap = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEach { root ->
            val at = IntArray(2).also(root::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).filter { it.isShown }
    }

    private fun composeRoots(): List<RootForTest> = windowRoots().flatMap { collect(it) }

    private fun collect(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
        else -> emptyList()
    }
}

// Stand-in for the phone (not the app's code): the host of the start command (tools/start.sh). It starts the stand-ins
// of stubs/ (the app keeps its hosted account-service address, routed to the local one) with Play services, runs
// MainActivity under Robolectric, prints what the screen shows after each step (texts, buttons, fields, numbered) and
// takes typed commands until `quit`, answering the system's permission dialog and document picker when told to.
package com.evtalio.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h891dp", shadows = [PlayServicesStub.Availability::class, VideoEngine::class],
    instrumentedPackages = ["com.google.android.gms.common"])
class Phone {
    private val help = "commands: tap N|TEXT · type N TEXT · scroll N|TEXT up|down · back · wait · allow · deny · pick FILE · " +
        "shot FILE.png · quit"

    @Test
    fun run() {
        val activity = startApp()
        println(help)
        while (true) {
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
        return Robolectric.buildActivity(Class.forName("com.evtalio.reader.MainActivity").asSubclass(Activity::class.java)).setup().get()
    }

    /** Lets the main thread and the app's background work run for a moment. */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private var nodes = listOf<SemanticsNode>()

    private fun show() {
        val shown = mutableListOf<SemanticsNode>()
        println("---- screen")
        composeRoots().forEach { root -> walk(root.semanticsOwner.rootSemanticsNode, 0, shown) }
        nodes = shown
    }

    private fun walk(node: SemanticsNode, depth: Int, shown: MutableList<SemanticsNode>) {
        val config = node.config
        val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val field = config.getOrNull(SemanticsProperties.EditableText)?.text
        val description = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val clickable = config.getOrNull(SemanticsActions.OnClick) != null
        val scrollable = config.getOrNull(SemanticsActions.ScrollBy) != null
        val label = when {
            field != null -> "field \"$field\"" + (text?.let { " ($it)" } ?: "")
            clickable -> "[${text ?: description ?: "button"}]"
            text != null -> text
            description != null -> "<$description>"
            scrollable -> "(scrollable)"
            else -> null
        }
        if (label != null) {
            shown += node
            println("${"  ".repeat(depth.coerceAtMost(6))}${shown.size}. $label")
        }
        node.children.forEach { walk(it, if (label != null) depth + 1 else depth, shown) }
    }

    private fun find(what: String): SemanticsNode = what.toIntOrNull()?.let { nodes[it - 1] } ?: nodes.first { node ->
        val config = node.config
        config.getOrNull(SemanticsProperties.Text)?.any { it.text.equals(what, true) } == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.any { it.equals(what, true) } == true
    }

    private fun command(activity: Activity, line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        when (word) {
            "tap" -> find(rest).config[SemanticsActions.OnClick].action?.invoke()
            "type" -> find(rest.substringBefore(' ')).config[SemanticsActions.SetText].action?.invoke(AnnotatedString(rest.substringAfter(' ', "")))
            "scroll" -> {
                val target = rest.substringBeforeLast(' ')
                val amount = if (rest.endsWith("up")) -600f else 600f
                val node = generateSequence(find(target)) { it.parent }.first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                node.config[SemanticsActions.ScrollBy].action?.invoke(0f, amount)
            }
            "back" -> (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
            "wait" -> Thread.sleep(1500)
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

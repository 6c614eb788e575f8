package com.renrerel.aigym

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.renrerel.aigym.stubs.AndroidKeyStoreProvider
import com.renrerel.aigym.stubs.JvmHttpPatch
import com.renrerel.aigym.stubs.StubBackend
import com.renrerel.aigym.stubs.Wt901Sensors
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command: builds MainActivity the way the host does, with the stand-ins from
 * stubs/ in place, lets it settle, prints the text on screen and writes a screenshot
 * (target/start-screen.png, or -Dstart.screenshot=path). Not a test: its name keeps it out of the
 * normal run, and -Dtest=StartApp selects it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        JvmHttpPatch.install()
        val backend = StubBackend().start().useAsAppBackend()
        val sensors = Wt901Sensors.install()
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            // Each of the sixty rounds runs 100 ms of queued main-looper work in fake time, then
            // sleeps 100 ms of real time. This gives work on other threads real time to post back
            // before the next round, about 6 s of each in all.
            repeat(60) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(100)
            }
            val decor = controller.get().window.decorView
            println("--- screen text ---")
            screenText(decor).forEach(::println)
            // The bitmap matches the decor view's laid-out size, and draw renders the whole
            // hierarchy into it.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            // The start.screenshot system property overrides the path, and missing parent
            // directories are created first.
            val file = File(System.getProperty("start.screenshot") ?: "target/start-screen.png")
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("--- screenshot: ${file.absolutePath} (${decor.width}x${decor.height}) ---")
            controller.pause().stop().destroy()
        } finally {
            sensors.close()
            backend.clearAppBackend()
            backend.close()
        }
    }

    /**
     * ComposeView is checked before ViewGroup because it is a ViewGroup too. The walk is
     * depth-first in child order, and views that are neither text nor containers add nothing.
     */
    private fun screenText(view: View): List<String> = when (view) {
        is ComposeView -> composeText(view)
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun composeText(view: ComposeView): List<String> {
        // The Compose root is a child view implementing RootForTest. If there is none yet, this
        // ComposeView contributes no text.
        val root = (0 until view.childCount).map(view::getChildAt)
            .filterIsInstance<RootForTest>().firstOrNull() ?: return emptyList()
        val texts = mutableListOf<String>()
        fun visit(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::visit)
        }
        // Reads the unmerged tree so each node lists its own strings rather than a merged
        // parent's. A node's texts come before its children's.
        visit(root.semanticsOwner.unmergedRootSemanticsNode)
        return texts
    }
}

package com.renrerel.aigym

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.renrerel.aigym.stubs.AndroidKeyStoreProvider
import com.renrerel.aigym.stubs.JvmHttpPatch
import com.renrerel.aigym.stubs.StubBackend
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base of the job tests: MainActivity started as the host starts it, with the key-store stand-in
 * (and, in real mode, the backend stand-in) in place, and the steps a user takes from the start.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppJobTest(private val realMode: Boolean = false) {
    // The test's default effect dispatcher is unconfined: a coroutine resumed by an HTTP reply or a
    // sensor's notification goes on on that thread, where navigation throws and layout races the
    // test's. Here the effects queue on a standard test dispatcher and run on the main thread, as
    // AndroidUiDispatcher runs them.
    @OptIn(ExperimentalTestApi::class)
    protected val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    protected lateinit var backend: StubBackend

    @get:Rule
    val rules: RuleChain = RuleChain
        .outerRule(object : ExternalResource() {
            override fun before() {
                AndroidKeyStoreProvider.install()
                JvmHttpPatch.install()
                if (realMode) backend = StubBackend().start().useAsAppBackend()
            }

            override fun after() {
                if (realMode) backend.run { clearAppBackend(); close() }
            }
        })
        .around(compose)

    /** Waits until a node shows [text] (whole text, or part of it with [substring]) and returns it. */
    protected fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000): SemanticsNodeInteraction {
        val matcher = hasText(text, substring = substring)
        compose.waitUntil(timeoutMillis) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher)[0]
    }

    protected fun tap(text: String, substring: Boolean = false) {
        waitForText(text, substring).performClick()
        compose.waitForIdle()
    }

    protected fun tapDescription(description: String) {
        val matcher = hasContentDescription(description)
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher)[0].performClick()
        compose.waitForIdle()
    }

    /** Prints every root with its unmerged tree (a sheet or menu stands beside the activity's). */
    protected fun dump(label: String) {
        compose.waitForIdle()
        val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
        println("=== $label\n" + (0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString(maxDepth = Int.MAX_VALUE) })
    }

    /** Waits for [text], printing the screen when it never shows. */
    protected fun see(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) = try {
        waitForText(text, substring, timeoutMillis)
    } catch (e: Throwable) {
        dump("missing: $text")
        throw e
    }

    /** Replaces the text of the field tagged [tag] with [text], once the field shows. */
    protected fun type(tag: String, text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performTextClearance()
        compose.onNodeWithTag(tag).performTextInput(text)
    }

    /** From the first start's welcome screen into demo mode, up to the Summary tab. */
    protected fun enterDemo() {
        tap("Начать")
        tap("Посмотреть демо")
        waitForText("Начать тренировку")
    }
}

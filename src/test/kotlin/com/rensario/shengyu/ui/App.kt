package com.rensario.shengyu.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.rensario.shengyu.MainActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.rensario.shengyu.Stub
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.freshProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Opens the app as a user does on a new process with the stand-in up; [agreed] means an earlier
 * start already passed the agreement gate.
 */
class FreshApp(private val agreed: Boolean = true) : ExternalResource() {
    override fun before() {
        Stub.start()
        freshProcess()
        if (agreed) runBlocking {
            val repo = MusicRepository.get(ApplicationProvider.getApplicationContext())
            while (repo.agreed.value == null) delay(20)
            repo.setAgreed(true)
        }
    }
}

/**
 * MainActivity under a compose rule. Its effects run on a test dispatcher that the main thread
 * drives, so a coroutine that resumes after I/O is back on the main thread, as on a device.
 */
@OptIn(ExperimentalTestApi::class)
fun appCompose() = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Taps the node showing [text] that is on screen (not on a page the pager has scrolled away) and
 * drawn last, so an overlay wins over the tab below it; the search field's own text is not a target.
 */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) = tapOnScreen(hasText(text, substring) and !hasSetTextAction())

private fun ComposeTestRule.tapOnScreen(matcher: SemanticsMatcher) {
    val width = ApplicationProvider.getApplicationContext<android.content.Context>().resources.displayMetrics.widthPixels
    fun onScreen() = onAllNodes(matcher).fetchSemanticsNodes().indexOfLast { !it.boundsInRoot.isEmpty && it.boundsInRoot.center.x in 0f..width.toFloat() }
    waitUntil(10_000) { onScreen() >= 0 }
    onAllNodes(matcher)[onScreen()].performClick()
    waitForIdle()
}

fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** The texts on screen, top to bottom. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .sortedBy { it.boundsInRoot.top }
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** The system back gesture. */
fun AndroidComposeTestRule<*, out ComponentActivity>.back() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

fun ComposeTestRule.tapDescription(description: String) =
    tapOnScreen(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(description)))


fun ComposeTestRule.onAllNodesWithTextCount(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().size

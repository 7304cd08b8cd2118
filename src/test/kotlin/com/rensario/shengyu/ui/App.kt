package com.rensario.shengyu.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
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

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Taps the first node showing [text]; the search field's own text is not a target. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    val target = hasText(text, substring) and !hasSetTextAction()
    waitUntil(10_000) { onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(target).onFirst().performClick()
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

fun ComposeTestRule.tapDescription(description: String) {
    waitUntil(10_000) { onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(description))).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(description))).onFirst().performClick()
    waitForIdle()
}


fun ComposeTestRule.onAllNodesWithTextCount(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().size

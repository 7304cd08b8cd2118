package com.rensario.shengyu.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.rensario.shengyu.MainActivity
import com.rensario.shengyu.Stub
import com.rensario.shengyu.freshProcess
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @get:Rule(order = 0)
    val fresh = object : ExternalResource() {
        override fun before() { Stub.start(); freshProcess() }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun starts() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("同意并继续").fetchSemanticsNodes().isNotEmpty() }
        println(compose.onRoot().printToString())
    }
}

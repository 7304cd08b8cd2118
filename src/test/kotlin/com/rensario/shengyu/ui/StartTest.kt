/*
 * Covers the agreement gate shown on a first start, since FreshApp is built with agreed = false.
 * NATIVE graphics mode lets view.draw paint real pixels, so appOpens can save a PNG of the gate
 * and print its texts. The other tests either agree, where a recreate proves the choice persists,
 * or refuse, which must finish the activity.
 */
package com.rensario.shengyu.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 1, the first start; [appOpens] is also the start command of the README. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class StartTest {
    @get:Rule(order = 0)
    val app = FreshApp(agreed = false)

    @get:Rule(order = 1)
    val compose = appCompose()

    @Test
    fun appOpens() {
        compose.waitForText("同意并继续")
        println("---- 声屿: what the screen shows ----")
        compose.screenTexts().forEach(::println)
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and mkdirs creates target/screenshots
        // when it is absent.
        val file = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        assertTrue(listOf("《用户协议》", "《隐私政策》", "《免责声明》").all { compose.shows(it) })
    }

    @Test
    fun gateShowsItsDocumentsAgreeingOpensTheTabsForGood() {
        compose.tap("《隐私政策》")
        compose.waitForText("不会上传到我们的服务器", substring = true)
        compose.back()
        compose.tap("同意并继续")
        compose.waitForText("为你推荐")
        // The next start goes straight to the tabs.
        compose.activityRule.scenario.recreate()
        compose.waitForText("为你推荐")
        assertTrue(!compose.shows("同意并继续"))
    }

    @Test
    fun refusingClosesTheApp() {
        compose.tap("不同意并退出")
        assertTrue(compose.activity.isFinishing)
    }
}

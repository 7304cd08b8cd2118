/*
 * Walks the settings page from the 我的 tab: a forced update-check failure and its retry, theme and
 * scale, the download folder picker and its reset, cache clearing and the disclaimer. Where it
 * can, each setting is checked both through MusicRepository state, which the repo getter fetches
 * afresh, and through texts or toasts on screen. The FreshApp rule runs before the compose rule
 * launches the activity.
 */
package com.rensario.shengyu.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.rensario.shengyu.Stub
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.ui.theme.LgPalette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Job 10: the settings page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SettingsTest {
    @get:Rule(order = 0)
    val app = FreshApp()

    @get:Rule(order = 1)
    val compose = appCompose()

    private val repo get() = MusicRepository.get(ApplicationProvider.getApplicationContext())

    @Test
    fun themeScaleDownloadFolderCacheUpdateAndDocuments() {
        compose.tap("我的")
        Stub.fail("update.shengyu.app", true)
        // The finally turns the failure back off even if the wait throws, so it is never left on
        // for the retry below.
        try {
            compose.tapDescription("Settings")
            compose.waitForText("检查失败，点击重试")
        } finally {
            Stub.fail("update.shengyu.app", false)
        }
        // A tap on the row checks again; the stand-in's release is newer than this build.
        compose.onNodeWithText("检查失败，点击重试", useUnmergedTree = true).performClick()
        compose.waitForText("发现新版本 1.2.0")
        assertTrue(compose.shows("当前版本 1.0.0"))

        compose.tap("深色")
        // Both the stored mode, 2 for 深色, and the palette in use must switch.
        compose.waitUntil(5_000) { repo.themeMode.value == 2 && LgPalette.isDark }
        compose.tap("放大")
        compose.waitUntil(5_000) { repo.uiScale.value == 1.2f }

        // The folder picker hands back a tree; downloads then go there until reset.
        compose.tap("选择文件夹")
        val shadow = shadowOf(compose.activity)
        // No picker runs: Robolectric records the started intent, and receiveResult on the UI
        // thread hands the tree back as a successful result.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")
        compose.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree)) }
        compose.waitUntil(5_000) { repo.downloadDir.value == tree.toString() }
        compose.tap("恢复默认")
        compose.waitUntil(5_000) { repo.downloadDir.value == null && ShadowToast.getTextOfLatestToast() == "已恢复默认目录" }
        compose.waitForText("Music/声屿")

        compose.tap("清除缓存")
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "缓存已清除" }
        compose.waitForText("0.0 MB")

        compose.tap("免责声明")
        compose.waitForText("其版权归原权利人所有", substring = true)
    }
}

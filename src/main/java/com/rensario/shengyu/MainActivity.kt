/*
 * Runs the app as one Compose activity whose UI reads the UI scale, theme mode and legal-agreement
 * flag as flows from MusicRepository. LuguangApp enlarges Density by the stored scale and applies
 * the resolved theme, then hands off to LuguangContent. LuguangContent chooses between the tab
 * home and the legal gate from the agreement flag. Settings and the legal document page are drawn
 * after that choice, so a document lies above settings, which lies above the tabs or gate. Which
 * overlays are open is kept in remembered local state, not in the repository.
 */
package com.rensario.shengyu

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.ui.navigation.TabContainer
import com.rensario.shengyu.ui.screen.legal.LegalDocScreen
import com.rensario.shengyu.ui.screen.legal.LegalGatePage
import com.rensario.shengyu.ui.screen.player.PlayerViewModel
import com.rensario.shengyu.ui.screen.settings.SettingsScreen
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LuguangTheme
import com.rensario.shengyu.ui.theme.resolveDarkTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the first frame already draws behind the system bars.
        enableEdgeToEdge()
        setContent { LuguangApp() }
    }
}

@Composable
fun LuguangApp() {
    val context = LocalContext.current
    // remember keeps one repository reference for this composition instead of calling get again on
    // every recomposition.
    val repo = remember { MusicRepository.get(context) }
    val uiScale by repo.uiScale.collectAsStateWithLifecycle()
    val themeMode by repo.themeMode.collectAsStateWithLifecycle()
    // 界面缩放：在应用级放大 Density，dp 与 sp 随之等比例缩放；1.0 = 原始效果。
    val baseDensity = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = baseDensity.density * uiScale,
            fontScale = baseDensity.fontScale,
        ),
    ) {
        LuguangTheme(darkTheme = resolveDarkTheme(themeMode)) {
            Surface(modifier = Modifier.fillMaxSize(), color = LgPalette.bg) {
                LuguangContent(repo)
            }
        }
    }
}

@Composable
private fun LuguangContent(repo: MusicRepository) {
    val context = LocalContext.current
    val agreed by repo.agreed.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // 共享 PlayerViewModel，传给 TabContainer。
    val playerVm: PlayerViewModel = viewModel()

    // 当前打开的法律文档索引；null 表示未打开。
    var legalDocIndex by remember { mutableStateOf<Int?>(null) }
    // 是否显示设置界面（覆盖在 Tab 首页之上）。
    var showSettings by remember { mutableStateOf(false) }

    when (agreed) {
        true -> TabContainer(playerVm = playerVm, onOpenDoc = { legalDocIndex = it }, onOpenSettings = { showSettings = true })
        false -> LegalGatePage(
            onAgree = { scope.launch { repo.setAgreed(true) } },
            // “退出使用”直接结束当前 Activity。
            onReject = { (context as? Activity)?.finish() },
            onOpenDoc = { legalDocIndex = it },
        )
        null -> { /* 同意状态尚未读取完成，不显示内容 */ }
    }

    // 设置界面覆盖层；可从中打开法律文档。
    if (showSettings) {
        // onBack only hides this overlay. A document opened from here stacks above it, and closing
        // that document returns to settings.
        SettingsScreen(onBack = { showSettings = false }, onOpenLegal = { legalDocIndex = it })
    }

    // 法律文档完整内容页，覆盖在最上层。
    legalDocIndex?.let { idx -> LegalDocScreen(index = idx, onBack = { legalDocIndex = null }) }
}

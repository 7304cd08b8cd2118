/*
 * Supplies the app's theme colors as tokens whose getters read the shared isDark flag on every
 * access, so changing the flag changes the next read of each token. The background is meant to be
 * a vertical top, middle and bottom gradient, and bg reuses the middle stop as a flat color. The
 * alpha helpers apply the given alpha to white unchanged in dark mode. In light mode they remap
 * it, so translucent layers stay visible on the pale background. brandBrush() and heroBrush()
 * build a new brush from the current mode's stops on each call.
 */
package com.rensario.shengyu.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * 极光（Aurora · 晨雾）调色板。
 *
 * 全局背景是一段竖向渐变；取色优先使用下方令牌，避免在 UI 层硬编码 Color。
 * 深 / 浅双套实现，由 [isDark] 即时切换。
 */
object LgPalette {

    /** 由主题同步设置。 */
    @Volatile
    var isDark: Boolean = false

    // —— 背景（竖向渐变：顶 → 中 → 底）——
    val bgTop    get() = if (isDark) Color(0xFF0A1120) else Color(0xFFFBFDFF)
    val bgMid    get() = if (isDark) Color(0xFF060A14) else Color(0xFFEFF4FD)
    val bgBottom get() = if (isDark) Color(0xFF050810) else Color(0xFFE7EFFB)
    /** 取中段作为平色背景 */
    val bg       get() = bgMid

    // —— 前景（字色阶）——
    val ink      get() = if (isDark) Color(0xFFEAF2FF) else Color(0xFF0B1220)  // 主字
    val sub      get() = if (isDark) Color(0xFF7F8DA8) else Color(0xFF6E7A93)  // 次字
    val tertiary get() = if (isDark) Color(0xFF6B7891) else Color(0xFF8D99AE)  // 辅助字 / 占位

    // —— 强调色 ——
    val accent     get() = if (isDark) Color(0xFF9DF3FF) else Color(0xFF2E5BD6) // 主强调
    val accentSoft get() = if (isDark) Color(0xFF7DF4FF) else Color(0xFF4F8CFF)

    // —— 极光渐变三色（品牌渐变的源色）——
    val gradA get() = if (isDark) Color(0xFF7DF4FF) else Color(0xFF4F8CFF)
    /**
     * The dark stops are shifted against the light ones: dark gradB equals light gradA, and dark
     * gradA has the same value as Brand.AuroraCyan.
     */
    val gradB get() = if (isDark) Color(0xFF4F8CFF) else Color(0xFF8B6BFF)
    val gradC get() = if (isDark) Color(0xFFA86BFF) else Color(0xFF22C7E8)

    // —— 玻璃 / 卡片 ——
    val card       get() = if (isDark) Color.White.copy(alpha = 0.075f) else Color.White.copy(alpha = 0.82f)  // 标准卡片
    /**
     * Unlike card, the dark variant here is fully opaque, while the light variant stays at 0.97
     * alpha.
     */
    val cardSolid  get() = if (isDark) Color(0xFF111A2C) else Color.White.copy(alpha = 0.97f) // 不透明卡片
    val line       get() = if (isDark) Color.White.copy(alpha = 0.11f) else Color(0xFF0B1220).copy(alpha = 0.08f)
    val navBg      get() = if (isDark) Color(0xF0101728) else Color.White.copy(alpha = 0.96f) // 底部导航条
    val dialogBg   get() = if (isDark) Color(0xFF121A2B) else Color(0xFFF7FAFF).copy(alpha = 0.92f) // 对话框面板
    val bottomScrim get() = if (isDark) Color(0xE60B0614) else Color(0xF0EEF3FC) // 底部操作条压底
    /** 输入框背景 / 边线 */
    val field      get() = if (isDark) Color.White.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.80f)
    val fieldLine  get() = if (isDark) Color.White.copy(alpha = 0.16f) else Color(0xFF0B1220).copy(alpha = 0.10f)
    /** 选中态填充 */
    val select     get() = if (isDark) Color.White.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.78f)

    // —— 语义色 ——
    val rank       get() = if (isDark) Color(0xFFFFD166) else Color(0xFFE08600)
    /**
     * dangerSoft derives from this value, so its tint follows the current mode's danger color at
     * 0.16 alpha in dark mode and 0.10 in light mode.
     */
    val danger     get() = if (isDark) Color(0xFFFF7D8E) else Color(0xFFD93B4B)
    /** 危险操作浅色底衬 */
    val dangerSoft get() = danger.copy(alpha = if (isDark) 0.16f else 0.10f)

    /** 前景字色阶（0f..1f，值越大越明显）；浅色下透明度不低于 0.55 */
    fun text(alpha: Float): Color =
        if (isDark) Color.White.copy(alpha = alpha) else ink.copy(alpha = alpha.coerceAtLeast(0.55f))

    /** 叠层玻璃 / 半透填充；浅色下按 alpha * 0.9 + 0.55 提亮，上限 0.96 */
    fun glass(alpha: Float): Color =
        if (isDark) Color.White.copy(alpha = alpha)
        else Color.White.copy(alpha = (alpha * 0.90f + 0.55f).coerceAtMost(0.96f))

    /** 细线 / 描边 */
    fun lineAt(alpha: Float): Color {
        if (isDark) return Color.White.copy(alpha = alpha)
        // Light lines use ink's dark base at 55% of the given alpha, with a floor of 0.05. For
        // example, 0.2 gives 0.11, while 0.05 would give 0.0275 and is raised to 0.05.
        return Color(0xFF0B1220).copy(alpha = (alpha * 0.55f).coerceAtLeast(0.05f))
    }

    /** 品牌线性渐变 Brush（gradA → gradB → gradC） */
    fun brandBrush(): Brush = Brush.linearGradient(
        listOf(gradA, gradB, gradC)
    )

    /** 英雄渐变 */
    fun heroBrush(): Brush = if (isDark) Brush.linearGradient(
        listOf(Color(0xFF7DF4FF), Color(0xFF4F8CFF), Color(0xFFA86BFF))
    ) else Brush.linearGradient(
        listOf(Color(0xFF3E6FE0), Color(0xFF6A55EE), Color(0xFF1F9FC4))
    )
}

/*
 * Provides shared brushes built from Brand colors and a few fixed translucent whites. Each
 * property has a getter, so every read creates a new Brush instead of returning one stored
 * instance. Stops without explicit offsets use linearGradient's defaults, which run from the
 * top-left to the bottom-right of the drawn area, the same direction as diagonal(). horizontal()
 * and vertical() instead follow only the x or y axis.
 */
package com.rensario.shengyu.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * App 级复用渐变笔刷（Compose [Brush]）。
 */
object Gradients {

    /** 品牌主渐变：蓝 → 紫 */
    val brand: Brush
        get() = Brush.linearGradient(
            listOf(Brand.Blue, Brand.Violet)
        )

    /** 品牌深色渐变：紫 → 靛 */
    val brandDeep: Brush
        get() = Brush.linearGradient(
            listOf(Brand.Violet, Brand.Indigo)
        )

    /** 英雄渐变：蓝 → 紫 → 青 */
    val hero: Brush
        get() = Brush.linearGradient(
            listOf(Brand.Blue, Brand.Violet, Brand.Cyan),
            Offset.Zero, Offset.Infinite
        )

    /** 极光长带：靛 → 蓝 → 青 → 薄荷 */
    val spectrum: Brush
        get() = Brush.linearGradient(
            listOf(Brand.Indigo, Brand.Blue, Brand.Cyan, Brand.Mint)
        )

    /** 主播放按钮填充渐变（蓝→靛） */
    val playPrimary: Brush
        get() = Brush.linearGradient(
            listOf(Brand.Blue, Brand.Indigo)
        )

    /** 封面内微光（铺在封面图上的高光，渐隐） */
    val coverSheen: Brush
        get() = Brush.linearGradient(
            listOf(Color(0x59FFFFFF), Color(0x00FFFFFF), Color(0x14000000)),
            Offset.Zero, Offset.Infinite
        )

    /** 排行 Top1 / Top2 / Top3 / 其余 四档渐变 */
    fun rankBrush(rank: Int): Brush = when (rank) {
        // Ranks 1 to 3 each pair a lighter tint with Blue, Violet or Cyan. Every other value,
        // including 0 or a negative rank, falls to the translucent white pair.
        1 -> Brush.linearGradient(listOf(Color(0xFF8FB6FF), Brand.Blue))
        2 -> Brush.linearGradient(listOf(Color(0xFFC3B4FF), Brand.Violet))
        3 -> Brush.linearGradient(listOf(Color(0xFF9DEEFF), Brand.Cyan))
        else -> Brush.linearGradient(listOf(Color(0x99FFFFFF), Color(0x33FFFFFF)))
    }

    /** 横向渐变 Brush */
    fun horizontal(colors: List<Color>): Brush =
        Brush.horizontalGradient(colors)

    /** 纵向渐变 Brush */
    fun vertical(colors: List<Color>): Brush =
        Brush.verticalGradient(colors)

    /** 对角线性渐变 Brush */
    fun diagonal(colors: List<Color>): Brush =
        Brush.linearGradient(colors, Offset.Zero, Offset.Infinite)
}

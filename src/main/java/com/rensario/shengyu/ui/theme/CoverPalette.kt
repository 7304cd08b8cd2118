/*
 * Maps a cover pattern name to a fixed pair of gradient colors and builds a brush and an accent
 * color from that pair. colors() looks a known name up directly. Any other name is sent by its
 * string hash to one of the table's entries, so a name keeps the same colors across runs. brush()
 * and accent() both go through colors(), so they always agree.
 */
package com.rensario.shengyu.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.abs

/**
 * 封面渐变色板。
 *
 * 按封面图案名取 Compose [Brush] 或首个强调色。
 */
object CoverPalette {

    /** 封面配色：一组渐变停点；首个色同时用作强调色。 */
    private val palette: Map<String, List<Color>> = mapOf(
        "sunset"   to listOf(Color(0xFFFFB199), Color(0xFFFF7A59)),
        "rose"     to listOf(Color(0xFFFFB3C1), Color(0xFFF26B8A)),
        "violet"   to listOf(Color(0xFFC3B4FF), Color(0xFF8B6BFF)),
        "magenta"  to listOf(Color(0xFFD6B8FF), Color(0xFFA86BFF)),
        "indigo"   to listOf(Color(0xFF9FB4FF), Color(0xFF5E5CE6)),
        "ocean"    to listOf(Color(0xFF8FD8FF), Color(0xFF4F8CFF)),
        "azure"    to listOf(Color(0xFF9DEEFF), Color(0xFF32ADE6)),
        "mint"     to listOf(Color(0xFF9FF2D8), Color(0xFF2FD5A0)),
        "teal"     to listOf(Color(0xFF9DEEF2), Color(0xFF22C7E8)),
        "amber"    to listOf(Color(0xFFFFD9A8), Color(0xFFFF9F0A)),
        "lemon"    to listOf(Color(0xFFFFE9A8), Color(0xFFFFC94D)),
        "lime"     to listOf(Color(0xFFD6F7A8), Color(0xFF7ED957)),
    )

    /**
     * Holds the keys in the table's insertion order, indexed by hash. With 12 entries, a name
     * whose hash is -25 takes index 25 % 12 = 1, which is "rose".
     */
    private val fallbackKeys: List<String> = palette.keys.toList()

    /** 取某封面的渐变色列表；未知封面按稳定哈希落到一个默认配色（保证每个封面颜色恒定）。 */
    fun colors(pattern: String): List<Color> =
        palette[pattern]
            ?: palette[fallbackKeys[abs(pattern.hashCode()) % fallbackKeys.size]]!!

    /** 封面渐变 Brush（左上→右下） */
    fun brush(pattern: String): Brush =
        Brush.linearGradient(colors(pattern), Offset.Zero, Offset.Infinite)

    /** 封面首个强调色 */
    fun accent(pattern: String): Color = colors(pattern).first()
}

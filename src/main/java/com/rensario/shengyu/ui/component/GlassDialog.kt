/*
 * Three glass-styled Compose pieces: a modal alert dialog, a themed outlined text field and a
 * popup menu. The dialog and the menu each host their panel in a platform Dialog with the default
 * width turned off. Each runs a one-shot entry animation, driven by a remembered shown flag that a
 * LaunchedEffect flips to true after the first frame. Each panel stacks shadow, clip, fills, a
 * highlight gradient and a gradient border in modifier order, using colours and text styles read
 * from LgPalette and LgType at composition. Neither dialog nor menu closes itself; the caller must
 * stop composing the dialog or pass expanded = false to the menu.
 */
package com.rensario.shengyu.ui.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType

// ── 组件 ──

/**
 * 玻璃拟态提示弹窗：自定义 Dialog + 缩放动画 +
 * 面板顶部高光条 / 面板内高光 / 渐变描边 / 阴影。
 * 主/次按钮用渐变或玻璃底色加边框；[destructive] 为 true 时主按钮用危险色。
 */
@Composable
fun GlassDialog(
    title: String,
    primary: String,
    onPrimary: () -> Unit,
    onDismiss: () -> Unit,
    message: String? = null,
    secondary: String? = null,
    onSecondary: (() -> Unit)? = null,
    icon: ImageVector? = null,
    destructive: Boolean = false,
    /** 可选的弹窗内容（如输入框），摆在文案与按钮之间 */
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // shown starts false, so the first frame composes at scale 0.92. LaunchedEffect(Unit) runs
    // once after that frame and sets it true, and animateFloatAsState then tweens the scale to 1
    // over 220 ms. Because the flag is remembered, recompositions do not replay the animation, but
    // leaving composition and coming back does.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    val scale by animateFloatAsState(
        targetValue = if (shown) 1f else 0.92f,
        animationSpec = tween(220),
        label = "glassDialogScale",
    )
    val alpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(180),
        label = "glassDialogAlpha",
    )

    // onDismissRequest passes back presses and outside taps straight to onDismiss. With
    // usePlatformDefaultWidth = false the window is not held to the platform dialog width, so the
    // Box below sets the width: the full screen minus 26 dp on each side.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // One shape is shared by the shadow, clip and border so all three follow the same 30 dp
        // corners.
        val shape = RoundedCornerShape(30.dp)
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 26.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Modifier order sets the result. scale comes first, so it shrinks everything after
            // it. The shadow comes before clip, so it is drawn outside the rounded edge. Both
            // backgrounds and the border sit inside the clip. The last padding insets the content
            // 22 dp horizontally and 24 dp vertically within the border. In the light theme both
            // stops of the second gradient are transparent, so only the dark theme gets the 10%
            // white wash at the top.
            Column(
                Modifier
                    .fillMaxWidth()
                    .scale(scale)
                    .shadow(elevation = 28.dp, shape = shape,
                        ambientColor = Color.Black, spotColor = Color.Black)
                    .clip(shape)
                    .background(LgPalette.dialogBg)
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(
                                if (LgPalette.isDark) Color.White.copy(alpha = 0.10f) else Color.Transparent,
                                Color.Transparent,
                            ),
                        ),
                    )
                    .border(
                        width = 1.dp,
                        brush = Brush.linearGradient(
                            listOf(
                                if (LgPalette.isDark) Color.White.copy(alpha = 0.30f) else Color.White,
                                LgPalette.line,
                                LgPalette.gradB.copy(alpha = 0.35f),
                            ),
                        ),
                        shape = shape,
                    )
                    .padding(horizontal = 22.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                /* 顶部高光条（模拟曲面反光） */
                Box(
                    Modifier
                        .fillMaxWidth(0.55f)
                        .height(1.dp)
                        .align(Alignment.CenterHorizontally)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.Transparent,
                                    if (LgPalette.isDark) Color.White.copy(alpha = 0.55f) else Color.White,
                                    Color.Transparent,
                                ),
                            ),
                        ),
                )
                // Gap between the highlight bar and the first real element, which is the icon
                // badge if there is one, otherwise the title.
                Spacer(Modifier.height(18.dp))

                // The badge appears only when an icon is given. A destructive dialog gets a flat
                // dangerSoft disc with a danger-tinted glyph. Otherwise the disc is a
                // gradA-to-gradB gradient with a white glyph.
                if (icon != null) {
                    Box(
                        Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .then(
                                if (destructive) Modifier.background(LgPalette.dangerSoft)
                                else Modifier.background(
                                    Brush.linearGradient(listOf(LgPalette.gradA, LgPalette.gradB)),
                                ),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null contentDescription marks the glyph as decorative, so
                        // accessibility services skip it and read the title instead.
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = if (destructive) LgPalette.danger else Color.White,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                }

                // The title is start-aligned when an icon sits above it and centred when there is
                // none. The message below always uses the default start alignment.
                Text(
                    title,
                    modifier = Modifier.fillMaxWidth(),
                    color = LgPalette.ink,
                    textAlign = if (icon != null) TextAlign.Start else TextAlign.Center,
                    style = LgType.title.copy(fontSize = 19.sp, fontWeight = FontWeight.Bold),
                )

                // A null message skips both the text and its 12 dp spacer, so the next element
                // follows the title directly.
                if (message != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        message,
                        modifier = Modifier.fillMaxWidth(),
                        color = LgPalette.sub,
                        style = LgType.bodySm.copy(fontSize = 13.sp, lineHeight = 22.sp),
                    )
                }

                // The slot runs in the panel's ColumnScope, so it inherits the 22 dp side padding
                // and can use Column alignment modifiers. Without it, the 22 dp button gap follows
                // the title or message.
                if (content != null) {
                    Spacer(Modifier.height(16.dp))
                    content()
                }

                // The primary button is always present. onPrimary is wired straight through, so a
                // tap does not dismiss the dialog unless the caller's handler does.
                Spacer(Modifier.height(22.dp))
                GlassActionButton(
                    text = primary,
                    filled = true,
                    destructive = destructive,
                    onClick = onPrimary,
                )
                // The secondary button needs both a label and a callback; if either is null, no
                // button or spacer appears. It is always drawn outlined and non-destructive,
                // whatever the dialog's destructive flag is.
                if (secondary != null && onSecondary != null) {
                    Spacer(Modifier.height(10.dp))
                    GlassActionButton(
                        text = secondary,
                        filled = false,
                        destructive = false,
                        onClick = onSecondary,
                    )
                }
            }
        }
    }
}

/**
 * Draws a full-width, 48 dp tall pill button. filled picks the gradient fill, white border tint
 * and white semibold text. Otherwise the button gets a faint glass fill, a line-coloured border
 * and ink medium text.
 */
@Composable
private fun GlassActionButton(
    text: String,
    filled: Boolean,
    destructive: Boolean,
    onClick: () -> Unit,
) {
    // The Int overload of RoundedCornerShape takes a percentage, so 50 rounds both ends into a
    // full half-circle at any width.
    val shape = RoundedCornerShape(50)
    // destructive is checked before filled, so it overrides the fill choice. The border and text
    // colours still follow filled alone. In this file destructive is only passed as true together
    // with filled = true.
    val bg = when {
        // Both stops are the same danger colour, giving a solid fill while every branch of the
        // when still yields a Brush.
        destructive -> Brush.horizontalGradient(listOf(LgPalette.danger, LgPalette.danger))
        filled -> Brush.horizontalGradient(listOf(LgPalette.gradA, LgPalette.gradB))
        else -> Brush.horizontalGradient(
            listOf(LgPalette.glass(0.10f), LgPalette.glass(0.06f)),
        )
    }
    // clip comes before background and clickable, so the fill and the press ripple stay inside the
    // pill. clickable is applied last on the Row, so the whole 48 dp area reacts to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(shape)
            .background(bg)
            .border(
                width = 1.dp,
                color = if (filled) Color.White.copy(alpha = 0.20f) else LgPalette.line,
                shape = shape,
            )
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            color = if (filled) Color.White else LgPalette.ink,
            style = LgType.body.copy(
                fontSize = 14.sp,
                fontWeight = if (filled) FontWeight.SemiBold else FontWeight.Medium,
            ),
        )
    }
}

// ── 通用玻璃输入框：半透明填充 + 聚焦彩色描边 ──

@Composable
fun GlassTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
) {
    // fillMaxWidth is appended after the caller's modifier, so the field always fills the
    // available width. The enabled field gets a 40% tint of the field colour, while a disabled
    // field has a transparent fill and muted border and text. Focus switches the border, cursor
    // and label to accentSoft.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        singleLine = singleLine,
        minLines = minLines,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = LgPalette.ink,
            unfocusedTextColor = LgPalette.ink,
            disabledTextColor = LgPalette.sub,
            focusedContainerColor = LgPalette.field.copy(alpha = 0.4f),
            unfocusedContainerColor = LgPalette.field.copy(alpha = 0.4f),
            disabledContainerColor = Color.Transparent,
            cursorColor = LgPalette.accentSoft,
            focusedBorderColor = LgPalette.accentSoft.copy(alpha = 0.8f),
            unfocusedBorderColor = LgPalette.fieldLine,
            disabledBorderColor = LgPalette.line,
            focusedLabelColor = LgPalette.accentSoft,
            unfocusedLabelColor = LgPalette.sub,
        ),
    )
}

// ── 单个菜单项 ──
data class GlassMenuItem(
    val text: String,
    val icon: ImageVector? = null,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)

/**
 * 玻璃拟态菜单：以 Dialog 承载，定位在屏幕右上；
 * 缩放+淡入动画、面板顶部高光条 / 面板内高光、渐变描边、
 * 阴影；菜单项含图标圆徽，分隔线为缩进线，点击先关菜单再执行动作。
 */
@Composable
fun GlassMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    items: List<GlassMenuItem>,
) {
    /**
     * The early return comes before remember. While expanded is false the menu's state leaves
     * composition, so each reopening starts with shown = false and replays the 200 ms scale and
     * 160 ms fade.
     */
    if (!expanded) return

    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    /**
     * The menu starts at 0.9 scale and 0 alpha and eases to full size and opacity, slightly faster
     * than the dialog.
     */
    val scale by animateFloatAsState(if (shown) 1f else 0.9f, animationSpec = tween(200), label = "glassMenuScale")
    val alpha by animateFloatAsState(if (shown) 1f else 0f, animationSpec = tween(160), label = "glassMenuAlpha")

    /**
     * The panel is not anchored to whatever opened it. The Box fills the window width with TopEnd
     * alignment, and the panel's padding of 92 dp from the top and 20 dp from the right fixes it
     * in the upper-right corner.
     */
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
            val shape = RoundedCornerShape(26.dp)
            // graphicsLayer alpha fades the whole panel, shadow included, because it comes before
            // shadow in the chain. The base fill runs from 98% to 90% opaque dialogBg top to
            // bottom. The overlay then adds a white sheen that fades out downward: 12% in the dark
            // theme and 55% in the light theme.
            Column(
                modifier = Modifier
                    .padding(top = 92.dp, end = 20.dp)
                    .width(212.dp)
                    .scale(scale)
                    .graphicsLayer { this.alpha = alpha }
                    .shadow(26.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
                    .clip(shape)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                LgPalette.dialogBg.copy(alpha = 0.98f),
                                LgPalette.dialogBg.copy(alpha = 0.9f),
                            ),
                        ),
                    )
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                if (LgPalette.isDark) Color.White.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.55f),
                                Color.Transparent,
                            ),
                        ),
                    )
                    .border(
                        width = 1.dp,
                        brush = Brush.linearGradient(
                            listOf(
                                if (LgPalette.isDark) Color.White.copy(alpha = 0.32f) else Color.White,
                                LgPalette.line,
                                LgPalette.gradB.copy(alpha = 0.30f),
                            ),
                        ),
                        shape = shape,
                    )
                    .padding(vertical = 8.dp),
            ) {
                // ── 顶部高光条（模拟曲面反光） ──
                Box(
                    Modifier
                        .fillMaxWidth(0.5f)
                        .height(1.dp)
                        .align(Alignment.CenterHorizontally)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color.White.copy(alpha = if (LgPalette.isDark) 0.5f else 0.95f),
                                    Color.Transparent,
                                ),
                            ),
                        ),
                )

                // An empty list leaves only the highlight bar and 8 dp of vertical padding. The
                // click lambda on the next line is remembered with item and onDismiss as keys.
                // Because GlassMenuItem is a data class, an equal item holding the same onClick
                // reference reuses the cached lambda. The lambda calls onDismiss before
                // item.onClick, so the menu's close request comes first.
                items.forEachIndexed { index, item ->
                    // 点击：先关闭菜单，再执行动作
                    val onClickRow = remember(item, onDismiss) { { onDismiss(); item.onClick() } }
                    // The outer 8 dp padding comes before clip and clickable, so the ripple fills
                    // a 16 dp rounded rectangle inset from the panel edges. The inner padding
                    // comes after clickable, so it still counts as touch area.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable(onClick = onClickRow)
                            .padding(horizontal = 10.dp, vertical = 9.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // ── 图标圆徽 ──
                        Box(
                            Modifier
                                .size(30.dp)
                                .clip(CircleShape)
                                .background(
                                    if (item.destructive) LgPalette.dangerSoft else LgPalette.glass(0.10f),
                                )
                                .border(
                                    0.7.dp,
                                    if (item.destructive) LgPalette.danger.copy(alpha = 0.30f) else LgPalette.line,
                                    CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The circle is drawn even when icon is null, so text in rows with and
                            // without icons still lines up.
                            item.icon?.let {
                                Icon(
                                    imageVector = it,
                                    contentDescription = null,
                                    modifier = Modifier.size(15.dp),
                                    tint = if (item.destructive) LgPalette.danger else LgPalette.sub,
                                )
                            }
                        }
                        // Row layout from the panel edge: 8 dp outer padding, 10 dp inner padding,
                        // a 30 dp badge and this 11 dp spacer, so text starts 59 dp in.
                        Spacer(Modifier.width(11.dp))
                        Text(
                            text = item.text,
                            color = if (item.destructive) LgPalette.danger else LgPalette.ink,
                            style = LgType.bodySm.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium),
                        )
                    }

                    // ── 项间缩进分隔线（起自图标后） ──
                    if (index != items.lastIndex) {
                        // A divider is drawn only between rows; with three items, indices 0 and 1
                        // get one. Its 58 dp start inset lines it up with the text start (8 + 10 +
                        // 30 + 11 = 59 dp), so it does not cross the badges.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(start = 58.dp, end = 18.dp)
                                .height(0.6.dp)
                                .background(LgPalette.line.copy(alpha = 0.5f)),
                        )
                    }
                }
            }
        }
    }
}

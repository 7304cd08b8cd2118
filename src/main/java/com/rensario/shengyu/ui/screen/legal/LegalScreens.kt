/*
 * Draws a consent gate with three document links and a single scrollable document reader, both
 * inside LgBackground. The gate does no navigation itself: it reports the user's choice through
 * onAgree or onReject, and asks for a document by passing 0, 1 or 2 to onOpenDoc. LegalDocScreen
 * takes that same index and picks the matching title and text, so both functions must use the same
 * numbering. Each screen sends the system back key to the same callback as its on-screen reject or
 * back control.
 */
package com.rensario.shengyu.ui.screen.legal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rensario.shengyu.ui.component.BrandMark
import com.rensario.shengyu.ui.component.GlassCircleButton
import com.rensario.shengyu.ui.component.LgBackground
import com.rensario.shengyu.ui.component.PillButton
import com.rensario.shengyu.ui.component.topInset
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType

/**
 * 协议门 + 协议文档页。
 *
 * - [LegalGatePage]：拦截式页面，提供三个文档入口，以及"同意并继续"/"不同意并退出"两个选项；返回键视为不同意。
 * - [LegalDocScreen]：单文档可滚动阅读。
 */

@Composable
fun LegalGatePage(
    onAgree: () -> Unit,
    onReject: () -> Unit,
    onOpenDoc: (Int) -> Unit,
) {
    // A back press calls onReject, the same callback as the "不同意并退出" button, so leaving this way
    // counts as rejecting.
    BackHandler { onReject() }

    LgBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 26.dp)
                .padding(top = topInset() + 24.dp, bottom = 28.dp),
        ) {
            // This weight and the 0.55 weight below split the leftover height 45:55. For example,
            // with 200dp spare, 90dp goes above the brand mark and 110dp goes below the intro
            // text, which places the text block slightly above centre.
            Spacer(Modifier.weight(0.45f))
            BrandMark(size = 76.dp)
            Spacer(Modifier.height(22.dp))
            Text(
                "欢迎使用声屿",
                color = LgPalette.ink,
                style = LgType.display.copy(fontSize = 30.sp, lineHeight = 38.sp),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "SHĒNGYǓ \u00B7 音乐播放器",
                color = LgPalette.text(0.62f),
                style = LgType.caption.copy(fontSize = 12.sp),
            )
            Spacer(Modifier.height(20.dp))
            Text(
                "在开始聆听之前，请阅读并同意以下条款。我们不会收集您的实名信息，" +
                    "收藏、播放历史、下载记录与自建歌单仅保存在本机。",
                color = LgPalette.text(0.78f),
                style = LgType.bodySm.copy(fontSize = 13.5.sp, lineHeight = 22.sp),
            )
            // This is the larger share of the spare height, so it pushes the link card and buttons
            // toward the bottom edge.
            Spacer(Modifier.weight(0.55f))

            // 三个文档入口
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(LgPalette.glass(0.07f))
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            ) {
                // The indices 0, 1 and 2 passed here must match the cases in LegalDocScreen's when
                // blocks. Any other value would open the disclaimer.
                LegalLinkRow("《用户协议》", onClick = { onOpenDoc(0) })
                // This is a 0.6dp hairline divider between link rows, drawn with a translucent
                // glass colour instead of a Divider component.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.6.dp)
                        .background(LgPalette.glass(0.08f)),
                )
                LegalLinkRow("《隐私政策》", onClick = { onOpenDoc(1) })
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.6.dp)
                        .background(LgPalette.glass(0.08f)),
                )
                LegalLinkRow("《免责声明》", onClick = { onOpenDoc(2) })
            }

            // 底部 CTA
            Spacer(Modifier.height(20.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Both buttons take weight 1f, so they split the row width equally after the 10dp
                // gap.
                PillButton(
                    text = "不同意并退出",
                    primary = false,
                    modifier = Modifier.weight(1f),
                    onClick = onReject,
                )
                PillButton(
                    text = "同意并继续",
                    primary = true,
                    modifier = Modifier.weight(1f),
                    onClick = onAgree,
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "点击「同意并继续」即表示您已阅读并同意以上全部条款",
                color = LgPalette.text(0.45f),
                style = LgType.caption.copy(fontSize = 11.sp),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun LegalLinkRow(title: String, onClick: () -> Unit) {
    // clickable comes before padding, so the 12dp vertical padding is part of the tap area, not
    // just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            color = LgPalette.accent,
            style = LgType.bodySm.copy(fontSize = 13.sp),
        )
        // The flexible spacer pushes the "查看 ›" hint to the right edge, whatever length the title
        // has.
        Spacer(Modifier.weight(1f))
        Text(
            "查看 ›",
            color = LgPalette.text(0.5f),
            style = LgType.caption.copy(fontSize = 11.sp),
        )
    }
}

/** 单文档可滚动阅读页 */
@Composable
fun LegalDocScreen(index: Int, onBack: () -> Unit) {
    // A back press calls the same onBack as the arrow button, so both exits behave the same way.
    BackHandler { onBack() }
    // Title and content are chosen by two separate when blocks with identical branches. Any index
    // other than 0 or 1, such as 2, 7 or -1, falls to the disclaimer. Changing one block without
    // the other would pair a title with the wrong text.
    val title = when (index) {
        0 -> "用户协议"
        1 -> "隐私政策"
        else -> "免责声明"
    }
    val content = when (index) {
        0 -> userAgreementText
        1 -> privacyPolicyText
        else -> disclaimerText
    }
    LgBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            // The header row sits outside the scrolling column, so the back button and title stay
            // fixed while the text scrolls.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp)
                    .padding(top = topInset() + 8.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlassCircleButton(Icons.Rounded.ArrowBack, size = 36.dp, cornerRadius = 18.dp, onClick = { onBack() })
                Spacer(Modifier.width(12.dp))
                Text(
                    title,
                    color = LgPalette.ink,
                    style = LgType.title.copy(fontSize = 20.sp),
                )
            }
            // Because verticalScroll comes before padding, the padding is applied inside the
            // scrolled content. The 40dp bottom gap therefore shows only after scrolling to the
            // end of the text. The scroll position is remembered across recompositions of this
            // screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 40.dp),
            ) {
                // The whole document is one Text, so line spacing and colour are uniform for the
                // full document.
                Text(
                    content,
                    color = LgPalette.text(0.82f),
                    style = LgType.bodySm.copy(fontSize = 13.sp, lineHeight = 23.sp),
                )
            }
        }
    }
}

package com.rensario.shengyu.ui.component

import androidx.compose.ui.graphics.vector.ImageVector

    /** 弹窗菜单项数据类 */
    data class GlassMenuItem(
        val text: String,
        val icon: ImageVector? = null,
        val destructive: Boolean = false,
        val onClick: () -> Unit,
    )

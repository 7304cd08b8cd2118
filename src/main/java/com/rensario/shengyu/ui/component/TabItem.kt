/*
 * Holds a tab's label and icons; selectedIcon defaults to icon when omitted.
 */
package com.rensario.shengyu.ui.component

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector = icon
)

package com.rensario.shengyu.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.rensario.shengyu.R

/** 品牌标志（R.drawable.ic_brand_large）。 */
@Composable
fun BrandMark(size: Dp) {
    Image(painterResource(R.drawable.ic_brand_large), "声屿", Modifier.size(size))
}

package com.valtanor.zjyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 商城「首页」页签（待完成）。 */
@Composable
fun MallHomeTab(cart: MallCart, onGoCart: () -> Unit) {
    Text("首页")
}

package com.valtanor.zjyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 商城「购物车」页签（待完成）。 */
@Composable
fun MallCartTab(cart: MallCart) {
    Text("购物车")
}

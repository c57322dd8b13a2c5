package com.valtanor.zjyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 商城「订单」页签（待完成）。 */
@Composable
fun MallOrdersTab(cart: MallCart) {
    Text("订单")
}

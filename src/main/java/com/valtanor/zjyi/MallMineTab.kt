package com.valtanor.zjyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 商城「我的」页签（待完成）。 */
@Composable
fun MallMineTab(onStaff: () -> Unit) {
    Text("我的")
}

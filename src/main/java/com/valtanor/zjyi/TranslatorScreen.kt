package com.valtanor.zjyi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 翻译页（待完成）。 */
@Composable
fun TranslatorScreen(onOpenShop: () -> Unit) {
    Column(Modifier.padding(16.dp)) {
        Text("中法翻译")
        Text("商城 ›", Modifier.clickable { onOpenShop() }.padding(vertical = 10.dp))
    }
}

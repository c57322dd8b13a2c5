/*
 * Shows a gray, padded message in a lazy list slot when the shop has nothing to show, with the
 * wording chosen by the active category and search text.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.EmptyShopText(
    activeCat: Int,
    query: String,
) {
    Text(
        text = when {
            activeCat != 0 -> "该分类商品筹备中，敬请期待"
            query.isNotBlank() -> "没有找到商品，换个关键词试试。"
            else -> "暂无商品"
        },
        modifier = Modifier.padding(16.dp),
        color = Color.Gray
    )
}

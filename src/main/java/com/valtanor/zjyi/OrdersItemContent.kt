/*
 * Draws one order from a list as a rounded, bordered card. Tapping the card writes that order's id
 * into the shared detailId state, so any composable reading it recomposes. The card shows the
 * order number beside a status label, then the item count with a trimmed timestamp, then the
 * formatted total.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.OrdersItemContent(items: List<MallOrder>, index: Int, detailId: MutableState<Int?>, statusText: Map<String, String>) {
    // items[index] throws if index is outside the list's bounds.
    val order = items[index]
    // Modifier order matters here. Clip comes before clickable, so the ripple keeps the rounded
    // corners. The inner 14dp padding comes after clickable, so it counts as tappable, while the
    // outer 5dp vertical gap does not.
    Column(Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(16.dp))
        .background(Color.White).border(1.dp, mallLine, RoundedCornerShape(16.dp))
        .clickable { detailId.value = order.id }.padding(14.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the order number all spare width and pushes the status label to the
            // row's end.
            Text(order.orderNo, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // Falls back to the raw status code when statusText has no entry for it.
            Text(statusText[order.status] ?: order.status, color = mallGreen, fontSize = 12.sp)
        }
        // Swaps the "T" separator for a space and keeps the first 16 characters. Shorter strings
        // are shown whole.
        Text("${order.itemsCount} 件商品 · ${order.createdAt.replace("T", " ").take(16)}", fontSize = 13.sp)
        Text("合计 ${fmtGnf(order.totalGnf)}", color = mallAccent, fontWeight = FontWeight.Bold, fontSize = 13.sp)
    }
}

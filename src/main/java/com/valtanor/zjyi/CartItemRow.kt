/*
 * Renders one cart entry in a lazy list. It reads the entry from items by index and looks up its
 * product in byId. It shows a checkbox, the names, a sold-out badge, a delete action, the unit
 * price, a quantity stepper and the line total. Every control changes the item in place or edits
 * the shared cart list, then calls onSave. Removals act on cart, not on items, so the caller must
 * supply the refreshed list.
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.CartItemRow(
    index: Int,
    items: List<CartItem>,
    byId: Map<String, MallProduct>,
    cart: MutableList<CartItem>,
    onSave: () -> Unit,
) {
    val item = items[index]
    // Items whose product is no longer known are not shown
    val p = byId[item.productId] ?: return
    // A stock of zero or below counts as sold out. It shows the badge and disables the plus
    // button.
    val outOfStock = p.stock <= 0
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, mallLine, RoundedCornerShape(16.dp))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The flag is written straight onto the shared CartItem before onSave runs.
            Checkbox(checked = item.checked, onCheckedChange = { v ->
                item.checked = v
                onSave()
            })
            Text(p.nameZh, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (outOfStock) {
                Text(
                    "已售罄",
                    modifier = Modifier.clip(RoundedCornerShape(999.dp))
                        .background(Color(0xFFFDECEA))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color(0xFFE0311B),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                "删除",
                modifier = Modifier.clickable {
                    // Removes every entry with this productId, not just this row, so duplicate
                    // entries for the product go too.
                    cart.removeAll { x -> x.productId == item.productId }
                    onSave()
                }.padding(horizontal = 8.dp, vertical = 10.dp),
                color = Color.Gray,
                fontSize = 12.sp,
            )
        }
        // The French name line appears only when it has visible text.
        if (p.nameFr.isNotBlank()) Text(p.nameFr, color = Color(0xFF999999), fontSize = 11.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(priceText(p), modifier = Modifier.weight(1f), color = mallAccent, fontSize = 13.sp)
            QtyBtn("−") {
                // At quantity one, decreasing removes the item from the cart
                if (item.qty > 1) item.qty -= 1 else cart.remove(item)
                onSave()
            }
            Text("${item.qty}", modifier = Modifier.padding(horizontal = 10.dp))
            // The cap is the lower of 99 and stock. With stock 5 and qty 5 the button is disabled;
            // with stock 200 it stops at 99.
            QtyBtn("＋", enabled = !outOfStock && item.qty < minOf(99, p.stock)) {
                // Clamping again keeps qty within the cap even if a click arrives after the limit
                // is reached.
                item.qty = minOf(item.qty + 1, minOf(99, p.stock))
                onSave()
            }
            // Line total is unit price times quantity, so 15000 at qty 2 formats 30000.
            Text(fmtGnf(p.priceGnf * item.qty), modifier = Modifier.padding(start = 12.dp), fontSize = 13.sp)
        }
    }
}

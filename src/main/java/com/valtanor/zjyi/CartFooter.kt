/*
 * Draws the bottom of the cart list: a select-all checkbox, the subtotal, a fixed fee note, a
 * checkout button and a clear-cart button. Every cart change edits the shared list directly and
 * then calls onSave, while checkout only sets checkoutState to true for other code to act on.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class CartFooter(
    private val checkoutState: MutableState<Boolean>,
    private val cart: MutableList<CartItem>,
    private val onSave: () -> Unit,
    private val subtotal: Long
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(10.dp))
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Recomputed from the cart on each composition; an empty cart gives true, because
            // all() over no elements is true.
            val allChecked = cart.all { item -> item.checked }
            // Toggling writes the same value to every item, so it overwrites each item's own
            // choice.
            Checkbox(
                checked = allChecked,
                onCheckedChange = { next ->
                    cart.forEach { item -> item.checked = next }
                    onSave()
                }
            )
            Text("全选", fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            // The subtotal comes from the caller and is not summed from cart here.
            Text("合计 ${fmtGnf(subtotal)}", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Text("满 100万 GNF 免配送费，否则 1万 GNF；自提免配送费。", color = Color.Gray, fontSize = 11.sp)
        Spacer(Modifier.height(10.dp))
        PrimaryBtn("去结算", Modifier.fillMaxWidth()) { checkoutState.value = true }
        Spacer(Modifier.height(10.dp))
        GhostBtn("清空购物车", Modifier.fillMaxWidth()) {
            cart.clear()
            onSave()
        }
        Spacer(Modifier.height(16.dp))
    }
}

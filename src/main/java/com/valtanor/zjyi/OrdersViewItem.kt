/*
 * Renders a phone-number order lookup: a phone field with a search button, then, once a load has
 * finished, a row of status filter chips, and below them a loading or empty-list message. All
 * state lives in the MutableState holders passed in, so writes made here or by load recompose this
 * content. The search button and every chip call load with the same holders.
 */
package com.valtanor.zjyi

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The caller owns every state holder, and this class only reads and writes them.
 */
class OrdersViewItem(
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val phone: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val filter: MutableState<String>,
    private val orders: MutableState<List<MallOrder>>,
    private val loaded: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Text(
                "手机号查订单",
                modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each keystroke writes straight into phone, so the field always shows the current
            // state value.
            MallInput(phone.value, { phone.value = it }, "手机号", keyboardType = KeyboardType.Phone, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            PrimaryBtn("查我的订单", height = 48.dp) {
                load(prefs, scope, phone, loading, filter, orders, loaded)
            }
        }

        // The chips stay hidden until loaded is true, so the first lookup has to come from the
        // search button.
        if (loaded.value) {
            Spacer(Modifier.height(10.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    // A chip shows as selected only when filter holds exactly its key. Any other
                    // value leaves all four unselected.
                    CatChip("全部", filter.value == "all") {
                        // The filter is written before load runs, so load receives the holder
                        // already carrying the new key.
                        filter.value = "all"
                        load(prefs, scope, phone, loading, filter, orders, loaded)
                    }
                }
                item {
                    CatChip("待支付", filter.value == "pending") {
                        filter.value = "pending"
                        load(prefs, scope, phone, loading, filter, orders, loaded)
                    }
                }
                item {
                    CatChip("配送中", filter.value == "delivering") {
                        filter.value = "delivering"
                        load(prefs, scope, phone, loading, filter, orders, loaded)
                    }
                }
                item {
                    CatChip("已完成", filter.value == "completed") {
                        filter.value = "completed"
                        load(prefs, scope, phone, loading, filter, orders, loaded)
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        // loading is checked first, so the loading text shows during a request even when the list
        // is empty. When neither branch holds, nothing is shown.
        if (loading.value) {
            Text("正在加载订单…", color = Color.Gray)
        } else if (loaded.value && orders.value.isEmpty()) {
            Text("还没有订单。", color = Color.Gray)
        }
    }
}

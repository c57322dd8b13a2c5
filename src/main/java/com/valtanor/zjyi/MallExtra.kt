/*
 * Shows one shop order to its customer. On first display it loads the order detail by phone and
 * order id and, once delivery has started, the rider track too. It then renders the item lines,
 * totals, recipient, pickup code and, while delivering, the rider's distance with a map link.
 * Order, track and the cancel message are remembered state. The cancel button posts a cancel
 * request and then reloads the order, so status and button visibility redraw from the server's
 * answer.
 */
package com.valtanor.zjyi

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun OrderDetailView(
    orderId: Int,
    phone: String,
    onClose: () -> Unit) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Stays null until the detail call returns, and null is what shows the loading text.
    var order by remember { mutableStateOf<JSONObject?>(null) }
    var track by remember { mutableStateOf<JSONObject?>(null) }
    var msg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // 状态 → 中文文案
    val statusText = mapOf("pending" to "待接单", "accepted" to "商家已接单", "preparing" to "备货中",
        "invoice_wait" to "已开发票待支付", "upfront_verifying" to "转账核验中", "dispatching" to "派单中",
        "delivering" to "配送中", "arrived_verify" to "待出示核对码", "completed" to "已完成",
        "paid" to "已完成", "pickup_ready" to "待自提", "pickup_code_pending" to "等待自提码",
        "cancelled" to "已取消", "rejected" to "已取消")

    // Keyed on orderId, so the load runs again only when a different order is shown, not on each
    // recomposition.
    LaunchedEffect(orderId) {
        scope.launch {
            order = ZjyiApi.post("/api/shop/customer/order-detail",
                JSONObject().put("phone", phone).put("order_id", orderId))
                .optJSONObject("order")
            // Track is requested only for dispatching and later statuses. For pending, preparing
            // or cancelled orders it stays null.
            val st = order?.optString("status")
            if (st == "dispatching" || st == "delivering" || st == "arrived_verify" || st == "completed" || st == "paid") {
                // A failed track request is swallowed, so track stays null and the rider section
                // shows its not-reported text instead.
                try { track = ZjyiApi.get("/api/shop/customer/order-track?phone=$phone&order_id=$orderId") } catch (_: Exception) {}
            }
        }
    }

    LazyColumn(Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            Row(verticalAlignment = Alignment.Top) {
                Text("‹ 返回", Modifier.clickable { onClose() }
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                    fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // A local copy is needed because delegated state can't be smart-cast to non-null.
            val od = order
            if (od == null) {
                Text("正在加载…", color = Color.Gray)
            } else {
                Text(od.optString("order_no"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // A status missing from statusText is shown as its raw code.
                Text("状态：${statusText[od.optString("status")] ?: od.optString("status")}", fontSize = 14.sp)
                // Replacing T and keeping 16 characters leaves the date, a space, then hours and
                // minutes. Seconds and any zone suffix are dropped.
                Text("下单时间 ${od.optString("created_at").replace("T", " ").take(16)}", fontSize = 12.sp, color = Color.Gray)
                Spacer(Modifier.height(10.dp))
                val items = od.optJSONArray("items")
                if (items != null) {
                    for (i in 0 until items.length()) {
                        val entry = items.getJSONObject(i)
                        Row(Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top) {
                            // Uses name_zh when product_name_zh is absent or empty.
                            val name = entry.optString("product_name_zh").ifEmpty { entry.optString("name_zh") }
                            Text("$name × ${entry.optInt("qty")}", fontSize = 13.sp)
                            // The line total is computed here, not read from the server: price
                            // 5000 with qty 3 shows fmtGnf(15000).
                            Text(fmtGnf(entry.optLong("price_gnf") * entry.optInt("qty")), fontSize = 13.sp)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Subtotal, fee and total are shown as sent and are not recomputed from the item
                // lines.
                Text("商品小计 ${fmtGnf(od.optLong("subtotal_gnf"))}", fontSize = 13.sp)
                Text("配送费 ${fmtGnf(od.optLong("delivery_fee_gnf"))}", fontSize = 13.sp)
                Text("合计 ${fmtGnf(od.optLong("total_gnf"))}", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = mallAccent)
                Spacer(Modifier.height(8.dp))
                Text("收货：${od.optString("customer_name")} ${od.optString("customer_phone")}", fontSize = 13.sp)
                Text(od.optString("address_text"), fontSize = 13.sp)
                val pickupCode = od.optString("pickup_code")
                if (pickupCode.isNotBlank()) {
                    Text("自提码：${od.optString("pickup_code")}", fontSize = 13.sp)
                }
                // 配送中 → 骑手位置，可跳转地图查看
                if (od.optString("status") == "delivering") {
                    Spacer(Modifier.height(12.dp))
                    Text("骑手位置", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    val tk = track
                    // Needs both a fetched track and a lat field. Track is loaded once, so
                    // distance and age reflect the moment the screen opened.
                    if (tk == null || !tk.has("lat")) {
                        Text("骑手位置还没上报，稍后再看。", fontSize = 13.sp, color = Color.Gray)
                    } else {
                        Text("离你约 ${tk.optDouble("distance_km")} 公里，${tk.optInt("minutes_ago")} 分钟前更新", fontSize = 13.sp)
                        // The geo URI repeats the coordinates in q so a map app drops a marker at
                        // the rider's position.
                        OutlinedButton(onClick = {
                            val uri = Uri.parse("geo:${tk.optDouble("lat")},${tk.optDouble("lng")}?q=${tk.optDouble("lat")},${tk.optDouble("lng")}")
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }) { Text("在地图中查看") }
                    }
                }
                // Holds the outcome of the last cancel attempt and persists while this view stays
                // composed.
                if (msg.isNotEmpty()) Text(msg, color = mallGreen, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
                // 下单后一段时间内可自助取消（未开始备货），超时/备货后不可取消
                if (od.optBoolean("can_cancel")) {
                    Spacer(Modifier.height(14.dp))
                    Button(onClick = {
                        scope.launch {
                            val j = ZjyiApi.post("/api/shop/customer/cancel",
                                JSONObject().put("phone", phone).put("order_id", orderId))
                            // Uses the server's error text when one is given, otherwise a generic
                            // failure message.
                            msg = if (j.optBoolean("ok")) "订单已取消" else j.optString("error", "取消失败")
                            // Reloading after the cancel refreshes status and can_cancel, which
                            // hides this button once the order is cancelled.
                            order = ZjyiApi.post("/api/shop/customer/order-detail",
                                JSONObject().put("phone", phone).put("order_id", orderId))
                                .optJSONObject("order")
                        }
                    }, colors = ButtonDefaults.buttonColors(Color(0xFFC0392B))) { Text("取消订单") }
                    // Falls back to 30 minutes when the server omits cancel_window_minutes. The
                    // figure is only displayed here.
                    Text("下单后 ${od.optInt("cancel_window_minutes", 30)} 分钟内可取消，超过时间商品开始备货就不能取消了。",
                        fontSize = 11.sp, color = Color.Gray)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

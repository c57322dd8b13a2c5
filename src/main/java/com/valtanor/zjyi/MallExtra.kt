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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import java.net.URLEncoder

// 状态 → 中文文案
val orderStatusText = mapOf("pending" to "待接单", "accepted" to "商家已接单", "preparing" to "备货中",
    "invoice_wait" to "已开发票待支付", "upfront_verifying" to "转账核验中", "dispatching" to "派单中",
    "delivering" to "配送中", "arrived_verify" to "待出示核对码", "completed" to "已完成",
    "paid" to "已完成", "pickup_ready" to "待自提", "pickup_code_pending" to "等待自提码",
    "cancelled" to "已取消", "rejected" to "已取消", "pending_payment" to "待付款")

@Composable
fun OrderDetailView(
    orderId: Int,
    phone: String,
    cart: MallCart,
    onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Stays null until the detail call returns, and null is what shows the loading text.
    val orderState = remember { mutableStateOf<JSONObject?>(null) }; var order by orderState
    val trackState = remember { mutableStateOf<JSONObject?>(null) }; var track by trackState
    var msg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    val steps = mapOf("pending_payment" to "待付款","pending" to "待处理","accepted" to "已接单","preparing" to "备货中","delivering" to "配送中","completed" to "已完成","cancelled" to "已取消")

    // Keyed on orderId, so the load runs again only when a different order is shown, not on each
    // recomposition. It runs in the effect itself, so a new orderId cancels the earlier load.
    LaunchedEffect(orderId) {
        order = MallApi.post("/api/shop/customer/order-detail",
            JSONObject().put("phone", phone).put("order_id", orderId))
            .optJSONObject("order")
        // Track is requested only for dispatching and later statuses. For pending, preparing
        // or cancelled orders it stays null.
        val st = order?.optString("status")
        if (st == "dispatching" || st == "delivering" || st == "arrived_verify" || st == "completed" || st == "paid") {
            // A failed track request is swallowed, so track stays null and the rider section
            // shows its not-reported text instead.
            try { track = MallApi.get("/api/shop/customer/order-track?phone=$phone&order_id=$orderId") } catch (_: Exception) {}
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
                // A status missing from orderStatusText is shown as its raw code.
                Text("状态：${orderStatusText[od.optString("status")] ?: od.optString("status")}", fontSize = 14.sp)
                // Replacing T and keeping 16 characters leaves the date, a space, then hours and
                // minutes. Seconds and any zone suffix are dropped.
                Text("下单时间 ${od.optString("created_at").replace("T", " ").take(16)}", fontSize = 12.sp, color = Color.Gray)
                Spacer(Modifier.height(10.dp))
                // 进度
                val st = od.optString("status")
                Column { steps.forEach { (k, v) ->
                    val idx = steps.keys.indexOf(k); val cur = steps.keys.indexOf(st)
                    val color = when { st == "cancelled" -> mallLine; idx <= cur -> mallAccent; else -> Color(0xFFDDDDDD) }
                    Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp)).background(color)); Spacer(Modifier.width(8.dp)); Text(v, color = if (idx <= cur) mallText else mallMuted, fontSize = 13.sp) }
                } }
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
                    // Needs both a fetched track and a lat field. Distance and age reflect the
                    // last load (on opening or 刷新位置).
                    if (tk == null || !tk.has("lat")) {
                        Text("骑手位置还没上报，稍后再看。", fontSize = 13.sp, color = Color.Gray)
                    } else {
                        Text("离你约 ${tk.optDouble("distance_km")} 公里，${tk.optInt("minutes_ago")} 分钟前更新", fontSize = 13.sp)
                        Text("已得：" + tk.optString("tracked_at").replace("T"," ").take(19), color = mallMuted, fontSize = 11.sp)
                        // The geo URI repeats the coordinates in q so a map app drops a marker at
                        // the rider's position.
                        OutlinedButton(onClick = {
                            val uri = Uri.parse("geo:${tk.optDouble("lat")},${tk.optDouble("lng")}?q=${tk.optDouble("lat")},${tk.optDouble("lng")}")
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }) { Text("在地图中查看") }
                    }
                    GhostBtn("刷新位置") { load(scope, orderId, phone, orderState, trackState) }
                }
                // Holds the outcome of the last cancel attempt and persists while this view stays
                // composed.
                if (msg.isNotEmpty()) Text(msg, color = mallGreen, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
                // 下单后一段时间内可自助取消（未开始备货），超时/备货后不可取消
                if (od.optBoolean("can_cancel")) {
                    Spacer(Modifier.height(14.dp))
                    Button(onClick = {
                        scope.launch {
                            val j = MallApi.post("/api/shop/customer/cancel",
                                JSONObject().put("phone", phone).put("order_id", orderId))
                            // Uses the server's error text when one is given, otherwise a generic
                            // failure message.
                            msg = if (j.optBoolean("ok")) "订单已取消" else j.optString("error", "取消失败")
                            // Reloading after the cancel refreshes status and can_cancel, which
                            // hides this button once the order is cancelled.
                            order = MallApi.post("/api/shop/customer/order-detail",
                                JSONObject().put("phone", phone).put("order_id", orderId))
                                .optJSONObject("order")
                        }
                    }, colors = ButtonDefaults.buttonColors(Color(0xFFC0392B))) { Text("取消订单") }
                    // Falls back to 30 minutes when the server omits cancel_window_minutes. The
                    // figure is only displayed here.
                    Text("下单后 ${od.optInt("cancel_window_minutes", 30)} 分钟内可取消，超过时间商品开始备货就不能取消了。",
                        fontSize = 11.sp, color = Color.Gray)
                }
                // 已完成 → 再来一单：服务器给回还能买的商品行，加进购物车
                if (st == "completed") PrimaryBtn("再来一单", onClick = { scope.launch { try {
                    MallApi.post("/api/mall/orders/$orderId/reorder", JSONObject(), null).optJSONArray("items")?.let { a ->
                        (0 until a.length()).map { a.getJSONObject(it) }.forEach { cart.add(it.optString("product_id"), it.optInt("qty"), minOf(99, it.optInt("stock"))) } }
                    msg="已加入购物车"; load(scope, orderId, phone, orderState, trackState) } catch(e: Exception){ msg = e.message ?: "失败" } } }, modifier = Modifier.fillMaxWidth().padding(top = 10.dp))
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

// 重新取订单；配送中时连配送位置一起取（刷新位置、再来一单、取消之后用）
fun load(scope: CoroutineScope, oid: Int, phone: String, order: MutableState<JSONObject?>, track: MutableState<JSONObject?>) {
    scope.launch {
        try {
            order.value = MallApi.get("/api/mall/orders/$oid?phone=" + enc(phone))
            if (order.value?.optString("status") == "delivering") track.value = MallApi.get("/api/mall/delivery/$oid/location?phone=" + enc(phone))
        } catch (e: Exception) { }
    }
}

// ============ Compose 辅助：白卡片（观感与商城一致） ============
fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

@Composable
fun MineCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
        .border(1.dp, mallLine, RoundedCornerShape(16.dp)).padding(16.dp)) {
        Text(title, color = mallText, fontSize = 16.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(8.dp)); content()
    }
    Spacer(Modifier.height(10.dp))
}

// ============ 我的优惠券 / 领券 / 积分 / 消息 / 地址 ============
@Composable
fun MineExtra(token: String, phone: String) {
    val scope = rememberCoroutineScope()
    val msg = remember { mutableStateOf("") }
    val myCoupons = remember { mutableStateOf(listOf<JSONObject>()) }
    val center = remember { mutableStateOf(listOf<JSONObject>()) }
    val pointsMall = remember { mutableStateOf(listOf<JSONObject>()) }
    val pointsLog = remember { mutableStateOf(listOf<JSONObject>()) }
    val notifs = remember { mutableStateOf(listOf<JSONObject>()) }
    val addrs = remember { mutableStateOf(listOf<JSONObject>()) }
    var notifsExpanded by remember { mutableStateOf(false) }
    val logsExpanded = remember { mutableStateOf(false) }
    val addrName = remember { mutableStateOf("") }; val addrPhone = remember { mutableStateOf("") }
    val addrDetail = remember { mutableStateOf("") }; val addrRemark = remember { mutableStateOf("") }
    val addrIsDefault = remember { mutableStateOf(false) }
    val addrLat = remember { mutableStateOf<Double?>(null) }
    val addrLng = remember { mutableStateOf<Double?>(null) }
    val locText = remember { mutableStateOf("定位：还没定位（可选）") }

    LaunchedEffect(Unit) { mineExtraReload(scope, phone, token, myCoupons, center, pointsMall, pointsLog, notifs, addrs) }

    if (msg.value.isNotEmpty()) Text(msg.value, color = mallGreen, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))

    // 每日签到
    MineCard("每日签到") { PrimaryBtn("每日签到（+10 积分）", height = 48.dp, onClick = { scope.launch { mineCheckin(phone, token, msg, scope, myCoupons, center, pointsMall, pointsLog, notifs, addrs) } }) }

    // 我的优惠券
    if (myCoupons.value.isNotEmpty()) MineCard("我的优惠券") { MineCoupons(myCoupons) }
    // 领券中心
    if (center.value.isNotEmpty()) MineCard("领券中心") { Text("断档期可无门槛领券", color = mallMuted, fontSize = 12.sp)
        MineCenter(center, scope, phone, token, msg, myCoupons, pointsMall, pointsLog, notifs, addrs) }
    // 积分商城
    if (pointsMall.value.isNotEmpty()) MineCard("积分商城") { PointsMallRows(pointsMall, scope, phone, token, msg, myCoupons, center, pointsLog, notifs, addrs) }
    // 积分流水（前 5 条，可展开）
    if (pointsLog.value.isNotEmpty()) MineCard("积分记录") { PointsLogRows(logsExpanded, pointsLog) }
    // 消息通知（可展开）
    if (notifs.value.isNotEmpty()) MineCard("消息通知") {
        Text(if (notifsExpanded) "收起" else "展开", color = mallAccent, fontSize = 12.sp, modifier = Modifier.clickable { notifsExpanded = !notifsExpanded })
        if (notifsExpanded) notifs.value.forEach { n -> Text("${n.optString("title")} ${n.optString("content")}", color = mallText, fontSize = 12.sp) }
    }
    // 收货地址（设默认、删除、定位）
    MineCard("收货地址") {
        with(MineExtraAddressSection(scope, phone, token, addrs, myCoupons, center, pointsMall, pointsLog, notifs,
            addrName, addrPhone, addrDetail, addrRemark, locText, addrLat, addrLng, addrIsDefault, msg)) { Content() }
    }
}


// 评价模块
@Composable
fun ReviewsSection(productId: Int, phone: String) {
    val scope = rememberCoroutineScope()
    var reviews by remember { mutableStateOf(listOf<JSONObject>()) }; var avg by remember { mutableStateOf("") }
    var completedOrders by remember { mutableStateOf(listOf<JSONObject>()) } // 仅已完成
    var selOrder by remember { mutableStateOf(0) }; var rating by remember { mutableStateOf(5) }; var ratingText by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }

    fun load() {
        scope.launch {
            try {
                val r = MallApi.get("/api/mall/products/$productId/reviews")
                val arr = r.optJSONArray("reviews") ?: r.optJSONArray("items")
                reviews = arr?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
                avg = r.optString("avg_rating", "")
                if (phone.isNotBlank()) {
                    val o = MallApi.get("/api/mall/orders?phone=" + enc(phone))
                    completedOrders = o.optJSONArray("orders")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optString("status") == "completed" } } ?: emptyList()
                }
            } catch (e: Exception) { }
        }
    }
    LaunchedEffect(productId) { load() }

    Spacer(Modifier.height(14.dp)); Text("商品评价 " + avg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    if (reviews.isEmpty()) Text("还没有评价。", color = Color.Gray, fontSize = 12.sp)
    reviews.forEach { Text("${it.optInt("rating")}★ ${it.optString("comment")}", modifier = Modifier.padding(top = 4.dp), fontSize = 13.sp) }

    if (completedOrders.isNotEmpty()) {
        Spacer(Modifier.height(10.dp)); Text("写评价（选一个已完成的订单）", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        completedOrders.forEach { o -> val oid = o.optInt("id")
            Text(o.optString("order_no"), color = if (selOrder == oid) mallAccent else Color.Gray, fontSize = 12.sp, modifier = Modifier.clickable { selOrder = oid }.padding(vertical = 3.dp)) }
        Row {
            (1..5).forEach { n -> Text("★", modifier = Modifier.clickable { rating = n }.padding(horizontal = 2.dp), color = if (rating >= n) mallAccent else Color(0xFFCCCCCC), fontSize = 22.sp) }
        }
        MallInput(ratingText, { ratingText = it }, "写下你的评价", Modifier.fillMaxWidth(), singleLine = false, minHeight = 72.dp)
        Spacer(Modifier.height(8.dp))
        GhostBtn("提交评价", height = 44.dp) {
            if (selOrder == 0) { msg = "先选一个订单"; return@GhostBtn }
            scope.launch { try {
                MallApi.post("/api/mall/orders/$selOrder/review", JSONObject().put("rating", rating).put("comment", ratingText), null)
                msg = "感谢评价"; load()
            } catch(e: Exception){ msg = e.message ?: "失败" } }
        }
        if (msg.isNotEmpty()) Text(msg, color = mallGreen, fontSize = 12.sp)
    }
}

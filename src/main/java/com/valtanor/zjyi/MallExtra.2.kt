package com.valtanor.zjyi

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder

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
    var msg by remember { mutableStateOf("") }
    var myCoupons by remember { mutableStateOf(listOf<JSONObject>()) }
    var center by remember { mutableStateOf(listOf<JSONObject>()) }
    var pointsMall by remember { mutableStateOf(listOf<JSONObject>()) }
    var pointsLog by remember { mutableStateOf(listOf<JSONObject>()) }
    var notifs by remember { mutableStateOf(listOf<JSONObject>()) }
    var addrs by remember { mutableStateOf(listOf<JSONObject>()) }
    var notifsExpanded by remember { mutableStateOf(false) }
    var logsExpanded by remember { mutableStateOf(false) }
    var addrName by remember { mutableStateOf("") }; var addrPhone by remember { mutableStateOf("") }
    var addrDetail by remember { mutableStateOf("") }; var addrRemark by remember { mutableStateOf("") }
    var addrIsDefault by remember { mutableStateOf(false) }
    var addrLat by remember { mutableStateOf<Double?>(null) }
    var addrLng by remember { mutableStateOf<Double?>(null) }
    var locText by remember { mutableStateOf("定位：还没定位（可选）") }

    fun reload() {
        scope.launch {
            try {
                myCoupons = MallApi.get("/api/mall/coupons/mine?phone=" + enc(phone), token)
                    .optJSONArray("coupons")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
                center = MallApi.get("/api/mall/coupons").optJSONArray("coupons")
                    ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
                pointsMall = MallApi.get("/api/mall/points-mall").optJSONArray("items")
                    ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
                pointsLog = MallApi.get("/api/mall/points-log?phone=" + enc(phone), token)
                    .optJSONArray("logs")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
                notifs = MallApi.get("/api/mall/notifications?phone=" + enc(phone), token)
                    .optJSONArray("notifications")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
                addrs = MallApi.get("/api/mall/addresses?customer_key=" + enc(phone), token)
                    .optJSONArray("addresses")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
            } catch (e: Exception) { }
        }
    }
    LaunchedEffect(Unit) { reload() }

    if (msg.isNotEmpty()) Text(msg, color = mallGreen, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))

    // 每日签到
    MineCard("每日签到") { PrimaryBtn("每日签到（+10 积分）", height = 48.dp, onClick = { scope.launch { try { MallApi.post("/api/mall/points/sign-in", JSONObject(), token); msg="签到成功"; reload() } catch(e: Exception){} } }) }

    // 我的优惠券
    if (myCoupons.isNotEmpty()) MineCard("我的优惠券") {
        myCoupons.forEach { mc ->
            val c = mc.optJSONObject("coupon") ?: return@forEach
            Text("${c.optString("title")}（${c.optString("type")}）满${mc.optString("min_order_amount")}减${mc.optString("discount_value")}", color = mallText, fontSize = 13.sp)
        }
    }
    // 领券中心
    if (center.isNotEmpty()) MineCard("领券中心") { Text("断档期可无门槛领券", color = mallMuted, fontSize = 12.sp); center.forEach { c ->
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${c.optString("title")} 满${c.optString("min_order_amount")}减${c.optString("discount_value")}", color = mallText, fontSize = 13.sp, modifier = Modifier.weight(1f))
            GhostBtn("领取") { scope.launch { try { MallApi.post("/api/mall/coupons/${c.optInt("id")}/claim", JSONObject().put("customer_key", phone), token); msg="已领取"; reload() } catch(e: Exception){ msg = e.message ?: "失败" } } }
        }
    } }
    // 积分商城
    if (pointsMall.isNotEmpty()) MineCard("积分商城") { pointsMall.forEach { item ->
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${item.optString("title")}（${item.optInt("points_cost")}积分/库存${item.optInt("stock")}）", color = mallText, fontSize = 13.sp, modifier = Modifier.weight(1f))
            GhostBtn("兑换") { scope.launch { try { MallApi.post("/api/mall/points-mall/${item.optInt("id")}/exchange", JSONObject().put("customer_key", phone), token); msg="兑换成功"; reload() } catch(e: Exception){ msg = e.message ?: "失败" } } }
        }
    } }
    // 积分流水（可展开）
    if (pointsLog.isNotEmpty()) MineCard("积分记录") {
        Text(if (logsExpanded) "收起" else "展开", color = mallAccent, fontSize = 12.sp, modifier = Modifier.clickable { logsExpanded = !logsExpanded })
        if (logsExpanded) pointsLog.forEach { l -> Text("${l.optString("summary")}：${l.optString("delta")}", color = mallText, fontSize = 12.sp) }
    }
    // 消息通知（可展开）
    if (notifs.isNotEmpty()) MineCard("消息通知") {
        Text(if (notifsExpanded) "收起" else "展开", color = mallAccent, fontSize = 12.sp, modifier = Modifier.clickable { notifsExpanded = !notifsExpanded })
        if (notifsExpanded) notifs.forEach { n -> Text("${n.optString("title")} ${n.optString("content")}", color = mallText, fontSize = 12.sp) }
    }
    // 收货地址
    MineCard("收货地址") {
        MallInput(addrName, { addrName = it }, "收货人姓名", Modifier.fillMaxWidth())
        MallInput(addrPhone, { addrPhone = it }, "收货人电话", Modifier.fillMaxWidth())
        MallInput(addrDetail, { addrDetail = it }, "详细地址", Modifier.fillMaxWidth())
        MallInput(addrRemark, { addrRemark = it }, "备注", Modifier.fillMaxWidth())
        Text(locText, color = mallMuted, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("设为默认 ", color = mallMuted, fontSize = 12.sp); Switch(checked = addrIsDefault, onCheckedChange = { addrIsDefault = it })
        }
        PrimaryBtn("保存地址", onClick = { scope.launch { try {
            MallApi.post("/api/mall/addresses", JSONObject().put("customer_key", phone).put("customer_name", addrName).put("address_phone", addrPhone).put("address_detail", addrDetail).put("remark", addrRemark).put("is_default", addrIsDefault).put("lat", addrLat).put("lng", addrLng), token)
            addrName=""; addrPhone=""; addrDetail=""; addrRemark=""; addrIsDefault=false; addrLat=null; addrLng=null; locText="定位：还没定位（可选）"; msg="地址已保存"; reload()
        } catch(e: Exception){ msg = e.message ?: "失败" } } }, modifier = Modifier.fillMaxWidth())
        addrs.forEach { a -> Text((if (a.optBoolean("is_default")) "★默认 " else "") + "${a.optString("customer_name")} ${a.optString("address_phone")} ${a.optString("address_detail")}", color = mallText, fontSize = 12.sp) }
    }
}

// 订单详情（客户端）：进度 + 配送实时位置 + 取消 + 再来一单
@Composable
fun OrderDetailView(orderId: Int, phone: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope(); val ctx = LocalContext.current
    var order by remember { mutableStateOf<JSONObject?>(null) }
    var track by remember { mutableStateOf<JSONObject?>(null) }
    var msg by remember { mutableStateOf("") }
    val steps = mapOf("pending_payment" to "待付款","pending" to "待处理","accepted" to "已接单","preparing" to "备货中","delivering" to "配送中","completed" to "已完成","cancelled" to "已取消")

    fun load() {
        scope.launch {
            try {
                order = MallApi.get("/api/mall/orders/$orderId?phone=" + enc(phone))
                if (order?.optString("status") == "delivering") track = MallApi.get("/api/mall/delivery/$orderId/location?phone=" + enc(phone))
            } catch (e: Exception) { }
        }
    }
    LaunchedEffect(Unit) { load() }

    LazyColumn(modifier = Modifier.fillMaxSize().background(Color.White).padding(16.dp), content = {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) { Text("‹ 返回", color = mallAccent, modifier = Modifier.clickable(onClick = onClose)); Spacer(Modifier.width(10.dp)); Text(order?.optString("order_no") ?: "订单详情", color = mallText, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(10.dp))
            // 进度
            val st = order?.optString("status") ?: ""
            Column { steps.forEach { (k, v) ->
                val idx = steps.keys.indexOf(k); val cur = steps.keys.indexOf(st)
                val color = when { st == "cancelled" -> mallLine; idx <= cur -> mallAccent; else -> Color(0xFFDDDDDD) }
                Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp)).background(color)); Spacer(Modifier.width(8.dp)); Text(v, color = if (idx <= cur) mallText else mallMuted, fontSize = 13.sp) }
            } }
            Spacer(Modifier.height(12.dp))
            // 配送卡（仅 delivering）
            if (st == "delivering") MineCard("配送中") {
                if (track?.optBoolean("has_delivery") == true) {
                    Text("已得：" + (track?.optString("tracked_at") ?: "").replace("T"," ").take(19), color = mallMuted, fontSize = 11.sp)
                    val lat = track?.optDouble("lat") ?: 0.0; val lng = track?.optDouble("lng") ?: 0.0
                    OutlinedButton(onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${lat},${lng}?q=${lat},${lng}(配送位置)"))) }, modifier = Modifier.fillMaxWidth()) { Text("在地图里看实时位置") }
                } else Text("配送员还没上报位置", color = mallMuted, fontSize = 12.sp)
                GhostBtn("刷新位置") { load() }
            }
            Spacer(Modifier.height(12.dp))
            // 操作
            when {
                st == "pending" || st == "pending_payment" -> { DangerBtn("取消订单", onClick = { scope.launch { try { MallApi.post("/api/mall/orders/$orderId/cancel", JSONObject().put("phone", phone), null); msg="已取消"; load() } catch(e: Exception){ msg = e.message ?: "失败" } } }, modifier = Modifier.fillMaxWidth()) }
                st == "completed" -> { PrimaryBtn("再来一单", onClick = { scope.launch { try { MallApi.post("/api/mall/orders/$orderId/reorder", JSONObject(), null); msg="已加入购物车"; load() } catch(e: Exception){ msg = e.message ?: "失败" } } }, modifier = Modifier.fillMaxWidth()) }
            }
            Text(msg, color = mallGreen, fontSize = 13.sp)
        }
    })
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

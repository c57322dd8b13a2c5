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

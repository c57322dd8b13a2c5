/*
 * Posts a cancel request for one order, shows the result as a message, then reloads the order and
 * its tracking state.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// 取消订单，失败时显示服务器返回的说明
suspend fun cancelOrder(
    oid: Int, phone: String,
    msg: MutableState<String>, scope: CoroutineScope,
    order: MutableState<JSONObject?>, track: MutableState<JSONObject?>
) {
    val r = MallApi.post("/api/mall/orders/" + oid + "/cancel",
        JSONObject().put("phone", phone))
    // Either key marks failure; the detail text is shown first, with error as the fallback.
    msg.value = if (r.has("detail") || r.has("error")) "取消失败：" + r.optString("detail", r.optString("error")) else "订单已取消"
    load(scope, oid, phone, order, track)   // 刷新订单状态
}

/*
 * Posts a check-in for the phone, sets a status message from the response, then refreshes the
 * mine-page lists through mineExtraReload, in that order.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun mineCheckin(
    phone: String,
    token: String?,
    msg: MutableState<String>,
    scope: CoroutineScope,
    myCoupons: MutableState<List<JSONObject>>,
    center: MutableState<List<JSONObject>>,
    pointsMall: MutableState<List<JSONObject>>,
    pointsLog: MutableState<List<JSONObject>>,
    notifs: MutableState<List<JSONObject>>,
    addrs: MutableState<List<JSONObject>>,
) {
    val r = MallApi.post("/api/mall/checkin?phone=${enc(phone)}", JSONObject(), token)
    // The points figure in the success text is a fixed literal and is not read from the response.
    msg.value = r.optString("message", if (r.has("detail")) "签到失败" else "签到成功 +10 积分")
    mineExtraReload(scope, phone, token, myCoupons, center, pointsMall, pointsLog, notifs, addrs)
}

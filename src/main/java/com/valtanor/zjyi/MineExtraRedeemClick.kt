/*
 * Sends one redeem request in a coroutine, sets a status text, then reloads the six list states
 * passed in.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Redeems a points-mall item, shows the server's message and reloads all lists.
internal fun mineExtraRedeemClick(
    scope: CoroutineScope,
    item: JSONObject,
    phone: String,
    token: String,
    msg: MutableState<String>,
    myCoupons: MutableState<List<JSONObject>>,
    center: MutableState<List<JSONObject>>,
    pointsMall: MutableState<List<JSONObject>>,
    pointsLog: MutableState<List<JSONObject>>,
    notifs: MutableState<List<JSONObject>>,
    addrs: MutableState<List<JSONObject>>
) {
    scope.launch {
        // A missing id becomes 0 in the path; the phone goes through enc first.
        val r = MallApi.post("/api/mall/points-mall/${item.optInt("id")}/redeem?phone=${enc(phone)}", JSONObject(), token)
        // Prefers the server's message; otherwise a detail key picks the failure text, else
        // success.
        msg.value = r.optString("message", if (r.has("detail")) "兑换失败" else "兑换成功")
        mineExtraReload(scope, phone, token, myCoupons, center, pointsMall, pointsLog, notifs, addrs)
    }
}

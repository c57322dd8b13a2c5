/*
 * Builds a new-address request from the form state, posts it with the token, and sets a success or
 * failure message. It then reloads the account's coupons, points, notifications and addresses.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// 保存新地址
suspend fun saveNewAddress(
    phone: String, token: String?,
    naName: MutableState<String>, naPhone: MutableState<String>,
    naAddr: MutableState<String>, naLabel: MutableState<String>,
    naDefault: MutableState<Boolean>,
    naLat: MutableState<Double?>, naLng: MutableState<Double?>,
    msg: MutableState<String>, scope: CoroutineScope,
    myCoupons: MutableState<List<JSONObject>>, center: MutableState<List<JSONObject>>,
    pointsMall: MutableState<List<JSONObject>>, pointsLog: MutableState<List<JSONObject>>,
    notifs: MutableState<List<JSONObject>>, addrs: MutableState<List<JSONObject>>
) {
    // customer_key is the account phone, which is separate from the contact phone typed into the
    // form.
    val body = JSONObject().put("customer_key", phone)
        .put("name", naName.value).put("phone", naPhone.value)
        .put("address_text", naAddr.value).put("label", naLabel.value)
        .put("is_default", naDefault.value)
    // lat and lng are added together, and only when lat is set.
    if (naLat.value != null) body.put("lat", naLat.value).put("lng", naLng.value)
    val r = MallApi.post("/api/mall/addresses", body, token = token)
    msg.value = if (r.has("detail") || r.has("error")) "保存失败" else "地址已保存"
    // The reload runs even when the save failed.
    mineExtraReload(scope, phone, token, myCoupons, center, pointsMall, pointsLog, notifs, addrs)
}

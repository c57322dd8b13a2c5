/*
 * Posts the address form to the address library, using phone as customer_key, and refreshes
 * savedAddrs from the server when the save succeeds. All results are written to msg.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun saveAddress(
    token: String, phone: MutableState<String>, name: MutableState<String>,
    addr: MutableState<String>, saveLabel: MutableState<String>, saveDefault: MutableState<Boolean>,
    coLat: MutableState<Double?>, coLng: MutableState<Double?>,
    msg: MutableState<String>, savedAddrs: MutableState<List<JSONObject>>
) {
    val data = JSONObject()
        .put("customer_key", phone.value).put("name", name.value)
        .put("phone", phone.value).put("address_text", addr.value)
        .put("label", saveLabel.value).put("is_default", saveDefault.value)
    // lat and lng are added only when coLat is non-null.
    if(coLat.value!=null) data.put("lat",coLat.value).put("lng",coLng.value)
    // Exceptions from this post are not caught here and reach the caller.
    val r = MallApi.post("/api/mall/addresses", data, token)
    if(!r.has("detail") && !r.has("error")) {
        msg.value = "已保存到地址库"
        try {
            val d=MallApi.get("/api/mall/addresses?customer_key=${enc(phone.value)}",token)
            // If there is no addresses array, the old list is kept; a failed refresh is ignored
            // and the success message stays.
            savedAddrs.value = d.optJSONArray("addresses")?.let{a->(0 until a.length()).map{a.getJSONObject(it)}} ?: savedAddrs.value
        } catch(_:Exception){}
    } else msg.value = "保存失败"
}

/*
 * Builds an order JSON from the form states and item list, posts it to the orders endpoint, and
 * reports only through the passed states and callbacks. On success it clears purchased items and
 * stores the response in done; otherwise it sets msg. busy is set to false after either outcome.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

suspend fun placeOrder(
    orderItems: List<CartItem>, token: String, buyNow: CartItem?,
    cart: MutableList<CartItem>, onSave: () -> Unit, onClearBuyNow: () -> Unit,
    name: MutableState<String>, phone: MutableState<String>,
    addr: MutableState<String>, method: MutableState<String>,
    pay: MutableState<String>, note: MutableState<String>,
    couponId: MutableState<Int>, coLat: MutableState<Double?>,
    coLng: MutableState<Double?>, msg: MutableState<String>,
    done: MutableState<JSONObject?>, busy: MutableState<Boolean>
) {
    try {
        val itemsArr = JSONArray()
        orderItems.forEach { itemsArr.put(JSONObject().put("product_id",it.productId).put("qty",it.qty)) }
        val data = JSONObject()
            .put("customer_name", name.value).put("customer_phone", phone.value)
            .put("address_text", addr.value).put("delivery_method", method.value)
            .put("items", itemsArr).put("payment_method", pay.value).put("note", note.value)
            .put("coupon_id", if(couponId.value>0) couponId.value else JSONObject.NULL)
        // Coordinates go out only as a pair; if either is null, both become JSON null.
        if(coLat.value!=null && coLng.value!=null) data.put("lat",coLat.value).put("lng",coLng.value)
        else data.put("lat",JSONObject.NULL).put("lng",JSONObject.NULL)
        val resp = MallApi.post("/api/mall/orders", data, token)
        // Either key marks failure; the detail text is shown, falling back to error.
        if(resp.has("error")||resp.has("detail")) {
            msg.value = "下单失败：${resp.optString("detail",resp.optString("error"))}"
        } else {
            // 清空已购物项（立即购买则只清 buyNow）
            if(buyNow==null) { cart.removeAll { it.checked }; onSave() } else { onClearBuyNow() }
            done.value = resp
        }
    } catch(e:Exception) {
        msg.value = "下单失败，请检查网络后重试"
    }
    busy.value = false
}

package com.valtanor.zjyi.stub

import org.json.JSONObject

/** The shop's checkout paths: the address book (by customer_key, the phone). */
fun checkoutRoutes(store: Store): List<Route> = listOf(
    Route("GET", "/api/mall/addresses") { req, _ ->
        json(JSONObject().put("addresses", jsonArray(store.table("addresses").filter { it.optString("customer_key") == req.q("customer_key") })))
    },
    // 新地址；设为默认时，同一客户的其他地址不再是默认
    Route("POST", "/api/mall/addresses") { req, _ ->
        val b = req.json()
        val key = b.optString("customer_key")
        if (key.isBlank() || b.optString("address_text").isBlank()) return@Route fail(400, "缺少客户或地址")
        val def = b.optBoolean("is_default")
        if (def) store.table("addresses").filter { it.optString("customer_key") == key }.forEach { it.put("is_default", 0) }
        val row = store.insert("addresses", JSONObject().put("customer_key", key).put("name", b.optString("name"))
            .put("phone", b.optString("phone")).put("address_text", b.optString("address_text")).put("label", b.optString("label"))
            .put("is_default", if (def) 1 else 0).put("lat", b.opt("lat") ?: JSONObject.NULL).put("lng", b.opt("lng") ?: JSONObject.NULL))
        json(JSONObject().put("ok", true).put("address", row))
    },
)

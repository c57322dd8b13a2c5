package com.valtanor.zjyi.stub

import org.json.JSONObject

/** The shop's order paths: a customer's orders by phone, filtered by status ("" or "all": every one). */
fun orderRoutes(store: Store): List<Route> = listOf(
    Route("GET", "/api/mall/orders") { req, _ ->
        val status = req.q("status")
        val rows = store.table("orders").filter {
            it.optString("customer_phone") == req.q("phone") && (status == "" || status == "all" || it.optString("status") == status)
        }.sortedByDescending { it.optString("created_at") }
            .map { JSONObject(it.toString()).put("items_count", it.optJSONArray("items")?.length() ?: 0) }
        json(JSONObject().put("orders", jsonArray(rows)))
    },
)

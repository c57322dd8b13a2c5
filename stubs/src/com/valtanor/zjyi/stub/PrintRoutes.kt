/*
 * Stub server: the staff print API (stands in for the shop server's /api/print/... paths). Staff
 * log in against the "staff" table and get a token kept here; the queue is the orders with
 * printed == false, each with its receipt as ESC/POS bytes built from the order; ack sets printed.
 */
package com.valtanor.zjyi.stub

import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/** An order's receipt in ESC/POS: ESC @ (init), GBK text lines, totals, feed, GS V 0 (cut). */
fun receipt(o: JSONObject): ByteArray {
    val lines = mutableListOf("订单号 ${o.optString("order_no")}", "时间 ${o.optString("created_at").replace('T', ' ')}",
        "客户 ${o.optString("customer_name")} ${o.optString("customer_phone")}", "-".repeat(32))
    val items = o.optJSONArray("items")
    for (i in 0 until (items?.length() ?: 0)) items!!.getJSONObject(i).let {
        lines += "${it.optString("product_name_zh")} x${it.optInt("qty")}  ${it.optLong("price_gnf") * it.optInt("qty")}"
    }
    lines += listOf("-".repeat(32), "小计 ${o.optLong("subtotal_gnf")} GNF", "配送费 ${o.optLong("delivery_fee_gnf")} GNF",
        "优惠 -${o.optLong("discount_gnf")} GNF", "合计 ${o.optLong("total_gnf")} GNF", "", "", "")
    return byteArrayOf(0x1B, 0x40) + lines.joinToString("\n", postfix = "\n").toByteArray(charset("GBK")) +
        byteArrayOf(0x1D, 0x56, 0x00)
}

fun printRoutes(store: Store): List<Route> {
    val tokens = mutableSetOf<String>()
    fun staff(req: Req, ok: () -> MockResponse) = if (req.token in tokens) ok() else fail(401, "请先登录")
    fun b64(o: JSONObject) = Base64.getEncoder().encodeToString(receipt(o))
    fun rows(list: List<JSONObject>, withReceipt: Boolean) = json(JSONObject().put("orders", jsonArray(list.map { o ->
        JSONObject().put("id", o.optInt("id")).put("order_no", o.optString("order_no")).put("created_at", o.optString("created_at"))
            .put("customer_name", o.optString("customer_name")).put("total_gnf", o.optLong("total_gnf"))
            .put("escpos_b64", if (withReceipt) b64(o) else "")
    })))
    fun order(g: List<String>, then: (JSONObject) -> MockResponse) = store.byId("orders", g[0].toInt())?.let(then) ?: fail(404, "订单不存在")
    return listOf(
        Route("POST", "/api/print/login") { req, _ ->
            val j = req.json()
            if (store.table("staff").none { it.optString("account") == j.optString("account") && it.optString("password") == j.optString("password") })
                fail(401, "账号或密码不对")
            else json(JSONObject().put("token", UUID.randomUUID().toString().also { tokens += it }))
        },
        // The queue carries each receipt; the recent list does not, so a reprint fetches it by id.
        Route("GET", "/api/print/queue") { req, _ -> staff(req) { rows(store.table("orders").filter { !it.optBoolean("printed") }, true) } },
        Route("GET", "/api/print/recent") { req, _ ->
            staff(req) { rows(store.table("orders").sortedByDescending { it.optString("created_at") }.take(20), false) }
        },
        Route("GET", "/api/print/orders/(\\d+)/escpos") { req, g -> staff(req) { order(g) { json(JSONObject().put("escpos_b64", b64(it))) } } },
        Route("POST", "/api/print/orders/(\\d+)/ack") { req, g ->
            staff(req) { order(g) { it.put("printed", true); json(JSONObject().put("ok", true)) } }
        },
    )
}

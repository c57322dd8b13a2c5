package com.valtanor.zjyi.stub

import java.time.Duration
import java.time.LocalDateTime
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Stand-in for the shop server's order API, on both path families the app calls
 * (/api/mall/... and /api/shop/customer/...): a customer's orders by phone, filtered by status
 * ("" or "all": every one); one order's detail with can_cancel; cancel (within the setting
 * cancel_window_minutes of created_at and before preparing; paid by wallet: refunded to it);
 * reorder (the lines still in stock, for the app's cart); the rider's position, which an order
 * carries as rider_lat, rider_lng, rider_at once reported.
 */
fun orderRoutes(store: Store): List<Route> {
    fun mine(id: Int?, phone: String) = store.byId("orders", id ?: 0)?.takeIf { it.optString("customer_phone") == phone }
    fun minutesSince(t: String) = Duration.between(LocalDateTime.parse(t), LocalDateTime.parse(store.now())).toMinutes()
    fun window() = store.settings.optInt("cancel_window_minutes", 30)
    // 下单后 window 分钟内、开始备货之前可取消
    fun canCancel(o: JSONObject) =
        o.optString("status") in listOf("pending_payment", "pending", "accepted") && minutesSince(o.optString("created_at")) < window()
    fun detail(o: JSONObject) = JSONObject(o.toString()).put("can_cancel", canCancel(o)).put("cancel_window_minutes", window())
    // 骑手位置：离收货点的距离（公里，收货点有坐标时）和上报至今的分钟数
    fun track(o: JSONObject): JSONObject {
        if (o.isNull("rider_lat") || o.isNull("rider_lng")) return JSONObject().put("has_delivery", false)
        val lat = o.getDouble("rider_lat"); val lng = o.getDouble("rider_lng")
        val t = JSONObject().put("has_delivery", true).put("lat", lat).put("lng", lng).put("tracked_at", o.optString("rider_at"))
            .put("minutes_ago", minutesSince(o.optString("rider_at")))
        if (!o.isNull("lat") && !o.isNull("lng")) {
            val r = Math.PI / 180; val la = o.getDouble("lat")
            val h = sin((la - lat) * r / 2).let { it * it } + cos(lat * r) * cos(la * r) * sin((o.getDouble("lng") - lng) * r / 2).let { it * it }
            t.put("distance_km", Math.round(6371 * 2 * atan2(sqrt(h), sqrt(1 - h)) * 10) / 10.0)
        }
        return t
    }
    // 取消：成功回 null，否则回原因
    fun cancel(o: JSONObject?): String? {
        if (o == null) return "订单不存在"
        if (!canCancel(o)) return "已过取消时间或已开始备货，不能取消"
        o.put("status", "cancelled")
        if (o.optString("payment_method") == "wallet") {
            val phone = o.optString("customer_phone"); val total = o.optLong("total_gnf")
            store.customer(phone)?.let { it.put("wallet_gnf", it.optLong("wallet_gnf") + total) }
            store.insert("wallet_tx", JSONObject().put("phone", phone).put("type", "refund").put("amount_gnf", total)
                .put("order_no", o.optString("order_no")).put("note", "取消订单退款").put("created_at", store.now()))
        }
        return null
    }
    return listOf(
        Route("GET", "/api/mall/orders") { req, _ ->
            val status = req.q("status")
            val rows = store.table("orders").filter {
                it.optString("customer_phone") == req.q("phone") && (status == "" || status == "all" || it.optString("status") == status)
            }.sortedByDescending { it.optString("created_at") }
                .map { JSONObject(it.toString()).put("items_count", it.optJSONArray("items")?.length() ?: 0) }
            json(JSONObject().put("orders", jsonArray(rows)))
        },
        Route("GET", "/api/mall/orders/(\\d+)") { req, g -> mine(g[0].toInt(), req.q("phone"))?.let { json(detail(it)) } ?: fail(404, "订单不存在") },
        Route("POST", "/api/shop/customer/order-detail") { req, _ ->
            val b = req.json()
            mine(b.optInt("order_id"), b.optString("phone"))?.let { json(JSONObject().put("order", detail(it))) } ?: fail(404, "订单不存在")
        },
        Route("GET", "/api/mall/delivery/(\\d+)/location") { req, g -> mine(g[0].toInt(), req.q("phone"))?.let { json(track(it)) } ?: fail(404, "订单不存在") },
        Route("GET", "/api/shop/customer/order-track") { req, _ ->
            mine(req.q("order_id").toIntOrNull(), req.q("phone"))?.let { json(track(it)) } ?: fail(404, "订单不存在")
        },
        Route("POST", "/api/mall/orders/(\\d+)/cancel") { req, g ->
            cancel(mine(g[0].toInt(), req.json().optString("phone")))?.let { fail(400, it) } ?: json(JSONObject().put("ok", true))
        },
        Route("POST", "/api/shop/customer/cancel") { req, _ ->
            val b = req.json()
            val e = cancel(mine(b.optInt("order_id"), b.optString("phone")))
            json(JSONObject().put("ok", e == null).put("error", e ?: ""))
        },
        // 再来一单：还在卖、有库存的商品行，数量不超过库存；由 app 加进购物车
        Route("POST", "/api/mall/orders/(\\d+)/reorder") { _, g ->
            val o = store.byId("orders", g[0].toInt()) ?: return@Route fail(404, "订单不存在")
            val a = o.optJSONArray("items")
            val lines = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }.mapNotNull { l ->
                store.byId("products", l.optInt("product_id"))?.takeIf { it.optInt("stock") > 0 }?.let { p ->
                    JSONObject().put("product_id", p.optInt("id")).put("qty", minOf(l.optInt("qty"), p.optInt("stock"))).put("stock", p.optInt("stock"))
                }
            }
            json(JSONObject().put("ok", true).put("items", jsonArray(lines)))
        },
    )
}

/*
 * Stand-in for the shop's member server (the Mine tab): accounts and login tokens, profile and
 * wallet, daily check-in, coupon centre and claiming, points mall and points log, notifications,
 * and the address book's set-default and delete. The work is done on the in-memory [Store].
 * Tables started here: points_log (id, phone, delta, reason, created_at) and notifications
 * (id, phone, title, content, created_at). A customer is named by ?phone= or, failing that, by
 * the login token. Login checks the customers row: one the checkout adds for an order's new
 * phone has that phone as password and pwd_is_default.
 */
package com.valtanor.zjyi.stub

import java.util.UUID
import org.json.JSONObject

fun mineRoutes(store: Store): List<Route> {
    fun ok() = json(JSONObject().put("ok", true))
    fun mine(table: String, phone: String) = jsonArray(store.table(table).filter { it.optString("phone") == phone }.reversed())
    fun who(req: Req) = req.q("phone").ifBlank { store.phoneOf(req.token) ?: "" }
    fun session(phone: String) = json(JSONObject().put("token", UUID.randomUUID().toString().also { store.sessions[it] = phone }).put("phone", phone))
    fun points(c: JSONObject, delta: Int, reason: String) {
        c.put("points", c.optInt("points") + delta)
        store.insert("points_log", JSONObject().put("phone", c.optString("phone")).put("delta", delta).put("reason", reason).put("created_at", store.now()))
    }
    return listOf(
        Route("POST", "/api/mall/auth/register") { req, _ ->
            val b = req.json(); val phone = b.optString("phone").trim()
            when {
                phone.isBlank() || b.optString("password").isBlank() -> fail(400, "手机号和密码都要填")
                store.customer(phone) != null -> fail(409, "手机号已注册")
                else -> {
                    store.table("customers").add(JSONObject().put("phone", phone).put("password", b.optString("password"))
                        .put("pwd_is_default", b.optString("password") == phone).put("level", "普通会员").put("level_discount_pct", 0).put("points", 0)
                        .put("wallet_gnf", 0).put("referral_code", "ZJ%04d".format(store.table("customers").size + 1)).put("last_checkin", ""))
                    session(phone)
                }
            }
        },
        Route("POST", "/api/mall/auth/login") { req, _ ->
            val b = req.json(); val c = store.customer(b.optString("phone").trim())
            if (c == null || c.optString("password") != b.optString("password")) fail(401, "手机号或密码不对") else session(c.optString("phone"))
        },
        Route("POST", "/api/mall/auth/logout") { req, _ -> store.sessions.remove(req.token); ok() },
        Route("POST", "/api/mall/auth/change-password") { req, _ ->
            val b = req.json(); val c = store.customer(b.optString("phone"))
            when {
                c == null || c.optString("password") != b.optString("old_password") -> fail(400, "旧密码不对")
                b.optString("new_password").length < 6 -> fail(400, "新密码至少 6 位")
                else -> { c.put("password", b.optString("new_password")).put("pwd_is_default", false); ok() }
            }
        },
        Route("GET", "/api/mall/me/(profile|wallet)") { req, g ->
            val c = store.customer(store.phoneOf(req.token) ?: "") ?: return@Route fail(401, "请先登录")
            if (g[0] == "profile") json(JSONObject(c.toString()).apply { remove("password") })
            else json(JSONObject().put("balance_gnf", c.optLong("wallet_gnf")).put("transactions", mine("wallet_tx", c.optString("phone"))))
        },
        // 每天签到一次，+10 积分
        Route("POST", "/api/mall/checkin") { req, _ ->
            val c = store.customer(who(req)) ?: return@Route fail(401, "请先登录")
            val today = store.now().take(10)
            if (c.optString("last_checkin") == today) return@Route fail(400, "今天已经签到过了")
            c.put("last_checkin", today); points(c, 10, "每日签到")
            json(JSONObject().put("ok", true).put("points", c.optInt("points")))
        },
        Route("GET", "/api/mall/coupons") { _, _ -> json(JSONObject().put("coupons", jsonArray(store.table("coupons")))) },
        // 每个手机号每张券领一次，领一张库存减一
        Route("POST", "/api/mall/coupons/(\\d+)/claim") { req, g ->
            val phone = who(req)
            val c = store.byId("coupons", g[0].toInt()) ?: return@Route fail(404, "券不存在")
            when {
                store.customer(phone) == null -> fail(401, "请先登录")
                store.table("user_coupons").any { it.optInt("coupon_id") == c.optInt("id") && it.optString("phone") == phone } -> fail(400, "已经领过了")
                c.optInt("stock") <= 0 -> fail(400, "券已领完")
                else -> {
                    c.put("stock", c.optInt("stock") - 1)
                    store.insert("user_coupons", JSONObject().put("coupon_id", c.optInt("id")).put("phone", phone).put("name_zh", c.optString("name_zh"))
                        .put("threshold_gnf", c.optLong("threshold_gnf")).put("discount_gnf", c.optLong("discount_gnf")).put("status", "unused"))
                    ok()
                }
            }
        },
        Route("GET", "/api/mall/points-mall") { _, _ -> json(JSONObject().put("items", jsonArray(store.table("points_mall")))) },
        // 积分兑换：积分够、有库存才换
        Route("POST", "/api/mall/points-mall/(\\d+)/redeem") { req, g ->
            val c = store.customer(who(req)) ?: return@Route fail(401, "请先登录")
            val p = store.byId("points_mall", g[0].toInt()) ?: return@Route fail(404, "没有这个兑换品")
            when {
                p.optInt("stock") <= 0 -> fail(400, "已经兑完了")
                c.optInt("points") < p.optInt("points_cost") -> fail(400, "积分不够")
                else -> { p.put("stock", p.optInt("stock") - 1); points(c, -p.optInt("points_cost"), "兑换 " + p.optString("name_zh")); ok() }
            }
        },
        Route("GET", "/api/mall/points-log") { req, _ -> json(JSONObject().put("logs", mine("points_log", who(req)))) },
        Route("GET", "/api/mall/notifications") { req, _ -> json(JSONObject().put("notifications", mine("notifications", who(req)))) },
        // 地址簿：设为默认（同一客户的其他地址不再是默认）/ 删除，只动这个客户自己的地址
        Route("POST", "/api/mall/addresses/(\\d+)/(default|delete)") { req, g ->
            val key = req.json().optString("customer_key")
            val rows = store.table("addresses")
            val a = rows.firstOrNull { it.optInt("id") == g[0].toInt() && it.optString("customer_key") == key } ?: return@Route fail(404, "地址不存在")
            if (g[1] == "delete") rows.remove(a) else rows.filter { it.optString("customer_key") == key }.forEach { it.put("is_default", if (it === a) 1 else 0) }
            ok()
        },
    )
}

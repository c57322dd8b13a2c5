package com.valtanor.zjyi.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * The shop's checkout paths: the address book (by customer_key, the phone), a customer's unused
 * coupons, the cash-on-delivery setting and placing an order (prices and stock from the store's
 * catalogue, the delivery fee rule, coupon, wallet payment).
 */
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
    Route("GET", "/api/mall/coupons/mine") { req, _ ->
        json(JSONObject().put("coupons", jsonArray(store.table("user_coupons").filter { it.optString("phone") == req.q("phone") && it.optString("status") == "unused" })))
    },
    Route("GET", "/api/mall/settings") { _, _ -> json(JSONObject().put("cod_enabled", store.settings.optBoolean("cod_enabled", true))) },
    // 下单：先全部核对（商品、库存、券、付款），再扣库存、用券、扣钱包、记订单
    Route("POST", "/api/mall/orders") { req, _ ->
        val b = req.json()
        val phone = b.optString("customer_phone").trim()
        val method = b.optString("delivery_method"); val pay = b.optString("payment_method")
        if (b.optString("customer_name").isBlank() || phone.isEmpty()) return@Route fail(400, "缺少名字或电话")
        if (method !in listOf("delivery", "pickup")) return@Route fail(400, "配送方式不对")
        if (method == "delivery" && b.optString("address_text").isBlank()) return@Route fail(400, "缺少收货地址")
        val arr = b.optJSONArray("items") ?: JSONArray()
        if (arr.length() == 0) return@Route fail(400, "没有商品")
        val lines = (0 until arr.length()).map { arr.getJSONObject(it) }.map { it.optInt("product_id") to it.optInt("qty") }
        val need = lines.groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }
        for ((id, qty) in lines) if (store.byId("products", id) == null || qty < 1) return@Route fail(400, "商品或数量不对")
        for ((id, qty) in need) store.byId("products", id)!!.let { if (qty > it.optInt("stock")) return@Route fail(400, "${it.optString("name_zh")}库存不足") }
        // 登录的会员按会员价（有的话）算
        val member = store.phoneOf(req.token)
        fun price(p: JSONObject) = if (member != null && !p.isNull("member_price_gnf")) p.optLong("member_price_gnf") else p.optLong("price_gnf")
        val subtotal = lines.sumOf { (id, qty) -> price(store.byId("products", id)!!) * qty }
        val fee = if (method == "pickup" || subtotal >= 1_000_000) 0L else 10_000L
        val uc = if (b.isNull("coupon_id")) null else store.byId("user_coupons", b.optInt("coupon_id"))
            ?.takeIf { it.optString("phone") == (member ?: phone) && it.optString("status") == "unused" } ?: return@Route fail(400, "优惠券不可用")
        val useCoupon = uc != null && subtotal >= uc.optLong("threshold_gnf")
        val discount = if (useCoupon) uc!!.optLong("discount_gnf") else 0L
        val total = subtotal + fee - discount
        val payer = when (pay) {
            "wallet" -> store.customer(member ?: return@Route fail(400, "登录后才能用钱包付款")) ?: return@Route fail(400, "没有这个客户")
            "cod" -> if (store.settings.optBoolean("cod_enabled", true)) null else return@Route fail(400, "暂不支持货到付款")
            else -> return@Route fail(400, "付款方式不对")
        }
        if (payer != null && payer.optLong("wallet_gnf") < total) return@Route fail(400, "钱包余额不足")
        val now = store.now()
        val day = now.take(10).replace("-", "")
        val orderNo = "ZJ$day%03d".format(store.table("orders").count { it.optString("order_no").startsWith("ZJ$day") } + 1)
        need.forEach { (id, qty) -> store.byId("products", id)!!.let { it.put("stock", it.optInt("stock") - qty) } }
        if (useCoupon) uc!!.put("status", "used")
        if (payer != null) {
            payer.put("wallet_gnf", payer.optLong("wallet_gnf") - total)
            store.insert("wallet_tx", JSONObject().put("phone", payer.optString("phone")).put("type", "spend").put("amount_gnf", -total)
                .put("order_no", orderNo).put("note", "订单付款").put("created_at", now))
        }
        // 新手机号建个客户，密码就是手机号，可以直接登录
        if (store.customer(phone) == null) store.table("customers").add(JSONObject().put("phone", phone).put("password", phone)
            .put("pwd_is_default", true).put("level", "普通会员").put("level_discount_pct", 0).put("points", 0).put("wallet_gnf", 0)
            .put("referral_code", "ZJ%04d".format(store.table("customers").size + 1)).put("last_checkin", ""))
        val items = JSONArray()
        lines.forEach { (id, qty) -> val p = store.byId("products", id)!!
            items.put(JSONObject().put("product_id", id).put("product_name_zh", p.optString("name_zh")).put("qty", qty).put("price_gnf", price(p))) }
        val row = store.insert("orders", JSONObject().put("order_no", orderNo).put("status", "pending")
            .put("customer_name", b.optString("customer_name")).put("customer_phone", phone).put("address_text", b.optString("address_text"))
            .put("delivery_method", method).put("payment_method", pay).put("note", b.optString("note")).put("items", items)
            .put("subtotal_gnf", subtotal).put("delivery_fee_gnf", fee).put("discount_gnf", discount).put("total_gnf", total)
            .put("coupon_id", if (useCoupon) uc!!.optInt("id") else JSONObject.NULL)
            .put("lat", b.opt("lat") ?: JSONObject.NULL).put("lng", b.opt("lng") ?: JSONObject.NULL)
            .put("pickup_code", if (method == "pickup") "%04d".format((0..9999).random()) else "")
            .put("created_at", now).put("printed", false))
        json(JSONObject(row.toString()))
    },
)

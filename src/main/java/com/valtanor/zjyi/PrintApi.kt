/*
 * Wraps the clerk print endpoints: login returns a token, and that token is then used for the
 * pending queue, recent orders, one receipt's ESC/POS bytes and the printed acknowledgement. Every
 * call catches its own exceptions. Reads turn a failure into null or an empty list, and ack simply
 * drops it.
 */
package com.valtanor.zjyi

import android.util.Base64
import org.json.JSONObject

/** 待打印 / 最近订单的一行；escposB64 为空时按 id 向服务器取小票字节。 */
data class PrintOrder(val id: Int, val orderNo: String, val createdAt: String, val customerName: String,
                      val totalGnf: Long, val escposB64: String)

/** 店员打印接口（商城服务器 /api/print/…），token 放在 Authorization 头里。 */
object PrintApi {
    /**
     * Shared parser for both lists. A reply without an orders array gives null, the same as a
     * failed call.
     */
    private fun orders(path: String, token: String): List<PrintOrder>? = try {
        MallApi.request(path, null, token).optJSONArray("orders")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.map { j ->
                PrintOrder(j.optInt("id"), j.optString("order_no"), j.optString("created_at"), j.optString("customer_name"),
                    j.optLong("total_gnf"), j.optString("escpos_b64"))
            }
        }
    } catch (e: Exception) { null }

    /** 待打印订单，失败为 null。 */
    fun queue(token: String): List<PrintOrder>? = orders("/api/print/queue", token)

    /** 最近订单，失败为空表。 */
    fun recentOrders(token: String): List<PrintOrder> = orders("/api/print/recent", token).orEmpty()

    /** 一单小票的 ESC/POS 字节，失败为 null。 */
    fun orderEscpos(token: String, id: Int): ByteArray? = try {
        // A blank escpos_b64 gives null. Invalid Base64 throws inside the try and also gives null.
        MallApi.request("/api/print/orders/$id/escpos", null, token).optString("escpos_b64").ifEmpty { null }
            ?.let { Base64.decode(it, Base64.DEFAULT) }
    } catch (e: Exception) { null }

    /** 回传已打印。 */
    fun ack(token: String, id: Int) {
        try { MallApi.request("/api/print/orders/$id/ack", JSONObject(), token) } catch (e: Exception) { }
    }
}

object PrintEngine {
    /** 店员登录，成功给 token，失败为 null。 */
    fun login(account: String, password: String): String? = try {
        // A reply with a missing or empty token counts as a failed login.
        MallApi.request("/api/print/login", JSONObject().put("account", account).put("password", password), null)
            .optString("token").ifEmpty { null }
    } catch (e: Exception) { null }
}

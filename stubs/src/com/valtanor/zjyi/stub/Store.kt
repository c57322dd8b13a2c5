package com.valtanor.zjyi.stub

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stub server's in-memory data: one table (a list of JSON objects) for each array of
 * stubs/data.json, plus any table a route starts. Shapes the routes share:
 * - products: id, name_zh, name_fr, desc_zh, desc_fr, price_gnf, member_price_gnf, unit, stock,
 *   category_id, category_name, images[], featured
 * - customers: phone, password, pwd_is_default, level, level_discount_pct, points, wallet_gnf,
 *   referral_code, last_checkin
 * - orders: id, order_no, status, customer_name, customer_phone, address_text, delivery_method,
 *   payment_method, note, items[{product_id, product_name_zh, qty, price_gnf}], subtotal_gnf,
 *   delivery_fee_gnf, discount_gnf, total_gnf, coupon_id, lat, lng, pickup_code, created_at, printed
 * - wallet_tx: id, phone, type, amount_gnf, order_no, note, created_at
 * - user_coupons: id, coupon_id, phone, name_zh, threshold_gnf, discount_gnf, status (unused/used)
 * - addresses: id, customer_key, name, phone, address_text, label, is_default (0/1), lat, lng
 * [sessions] maps a customer's login token to the phone.
 */
class Store(file: File) {
    private val tables = mutableMapOf<String, MutableList<JSONObject>>()
    val settings: JSONObject
    val sessions = mutableMapOf<String, String>()

    init {
        val data = JSONObject(file.readText())
        settings = data.optJSONObject("settings") ?: JSONObject()
        for (k in data.keys()) {
            val a = data.optJSONArray(k) ?: continue
            tables[k] = (0 until a.length()).map { a.getJSONObject(it) }.toMutableList()
        }
    }

    fun table(name: String): MutableList<JSONObject> = tables.getOrPut(name) { mutableListOf() }

    fun byId(name: String, id: Int): JSONObject? = table(name).firstOrNull { it.optInt("id") == id }

    /** Adds the row with the next free id and returns it. */
    fun insert(name: String, row: JSONObject): JSONObject {
        row.put("id", (table(name).maxOfOrNull { it.optInt("id") } ?: 0) + 1)
        table(name).add(row)
        return row
    }

    fun customer(phone: String): JSONObject? = table("customers").firstOrNull { it.optString("phone") == phone }

    /** The phone of the customer logged in with this token, or null. */
    fun phoneOf(token: String?): String? = token?.let { sessions[it] }

    fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).take(19)
}

fun jsonArray(rows: List<JSONObject>): JSONArray = JSONArray().apply { rows.forEach { put(it) } }

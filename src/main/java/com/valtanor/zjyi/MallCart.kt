/*
 * Keeps the cart rows in memory, loaded once from prefs, and writes them back as a JSON array on
 * every save. Screens change rows in place and then call save, whose version bump recomposes each
 * screen that reads version. buyNow and checkout are plain Compose state shared between the home
 * and cart tabs, and they are never stored.
 */
package com.valtanor.zjyi

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/** 购物车的一行；改了之后由 onSave 存回 prefs。 */
class CartItem(val productId: String, var qty: Int, var checked: Boolean = true)

/**
 * 购物车（存在 prefs "cart"）与结算入口的共用状态：立即购买的单品、是否在结算。
 * 行是原地修改的，save() 存盘并让读 version 的界面重画。
 */
class MallCart(private val prefs: SharedPreferences) {
    val items: MutableList<CartItem> = load()
    var version by mutableIntStateOf(0)
        private set
    var buyNow by mutableStateOf<CartItem?>(null)
    val checkout = mutableStateOf(false)

    private fun load(): MutableList<CartItem> {
        // A missing or broken stored value gives an empty cart. Rows without qty or checked get 1
        // and true.
        val a = try { JSONArray(prefs.getString("cart", "[]")) } catch (e: Exception) { JSONArray() }
        return (0 until a.length()).map { a.getJSONObject(it) }
            .map { CartItem(it.optString("product_id"), it.optInt("qty", 1), it.optBoolean("checked", true)) }
            .toMutableList()
    }

    fun save() {
        val a = JSONArray()
        items.forEach { a.put(JSONObject().put("product_id", it.productId).put("qty", it.qty).put("checked", it.checked)) }
        prefs.edit().putString("cart", a.toString()).apply()
        // apply() writes in the background, while the version bump takes effect at once.
        version++
    }

    /** 加入购物车：已有同一商品则加数量，不超过 cap。 */
    fun add(productId: String, qty: Int, cap: Int) {
        val old = items.firstOrNull { it.productId == productId }
        // For example, an existing qty of 97 plus 5 with a cap of 99 gives 99.
        if (old != null) old.qty = minOf(old.qty + qty, cap) else items.add(CartItem(productId, minOf(qty, cap)))
        save()
    }
}

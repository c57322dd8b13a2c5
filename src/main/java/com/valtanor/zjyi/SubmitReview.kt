/*
 * Builds a product review from Compose state holders, posts it, and sets a Chinese result message,
 * then refreshes reviews, average rating and the phone's completed orders. submitReview must run
 * inside a coroutine, while load starts its own job in the given scope and writes its results back
 * into the same MutableState objects.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

suspend fun submitReview(
    productId: Int, phone: String,
    selOrder: MutableState<Int?>,
    rating: MutableState<Int>, comment: MutableState<String>,
    msg: MutableState<String>, scope: CoroutineScope,
    reviews: MutableState<List<JSONObject>>,
    avg: MutableState<String>,
    completedOrders: MutableState<List<JSONObject>>
) {
    val body = JSONObject()
        .put("product_id", productId)
        .put("phone", phone)
        .put("order_id", selOrder.value)
        .put("rating", rating.value)
        .put("comment", comment.value)
    val resp = MallApi.post("/api/mall/reviews", body)
    // Any detail or error key in the reply counts as failure, and the message is set before the
    // reload starts.
    msg.value = if (resp.has("detail") || resp.has("error")) "提交失败，请稍后再试" else "评价已提交，谢谢！"
    // 重新加载评论
    load(scope, productId, phone, reviews, avg, completedOrders)
}

/** 重新加载评价、平均分和这个电话已完成的订单（ReviewsSection 里 load 的状态版）。 */
fun load(
    scope: CoroutineScope, productId: Int, phone: String,
    reviews: MutableState<List<JSONObject>>, avg: MutableState<String>,
    completedOrders: MutableState<List<JSONObject>>
) {
    scope.launch {
        // Failures are swallowed, so states set before the error keep new values and the rest keep
        // old ones.
        try {
            val r = MallApi.get("/api/mall/products/$productId/reviews")
            // A missing reviews array clears the list rather than keeping old entries.
            reviews.value = r.optJSONArray("reviews")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
            avg.value = r.optString("avg_rating", "")
            // With a blank phone, completedOrders is left unchanged; otherwise only orders whose
            // status is exactly completed are kept.
            if (phone.isNotBlank()) completedOrders.value = MallApi.get("/api/mall/orders?phone=" + enc(phone)).optJSONArray("orders")
                ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optString("status") == "completed" } } ?: emptyList()
        } catch (e: Exception) { }
    }
}

package com.valtanor.zjyi.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

/**
 * The shop's catalogue paths: products, categories, promos, announcements (from stubs/data.json),
 * reviews (stored in the "reviews" table: id, product_id, order_id, phone, rating, comment,
 * created_at) and product images (a small solid-colour PNG made for each image name a product lists).
 */
fun shopRoutes(store: Store): List<Route> = listOf(
    // 商品列表：可按分类（category_id）和关键词（q，中法文名里找）筛
    Route("GET", "/api/mall/products") { req, _ ->
        val cat = req.q("category_id").toIntOrNull() ?: 0
        val q = req.q("q").trim().lowercase()
        val rows = store.table("products").filter { p ->
            (cat == 0 || p.optInt("category_id") == cat) &&
                (q.isEmpty() || p.optString("name_zh").lowercase().contains(q) || p.optString("name_fr").lowercase().contains(q))
        }
        json(JSONObject().put("products", jsonArray(rows)))
    },
    Route("GET", "/api/mall/products/(\\d+)") { _, g ->
        val p = store.byId("products", g[0].toInt())
        if (p == null) fail(404, "商品不存在") else json(JSONObject().put("product", p))
    },
    Route("GET", "/api/mall/(categories|promos|announcements)") { _, g -> json(JSONObject().put(g[0], jsonArray(store.table(g[0])))) },
    // 评价列表（新的在前）和平均分（一位小数，没有评价时为空）
    Route("GET", "/api/mall/products/(\\d+)/reviews") { _, g ->
        val rows = store.table("reviews").filter { it.optInt("product_id") == g[0].toInt() }.sortedByDescending { it.optInt("id") }
        val avg = if (rows.isEmpty()) "" else "%.1f".format(rows.map { it.optInt("rating") }.average())
        json(JSONObject().put("reviews", jsonArray(rows)).put("avg_rating", avg))
    },
    // 按订单评价：已完成的订单里每件商品（或 body 里的 product_id）各记一条
    Route("POST", "/api/mall/orders/(\\d+)/review") { req, g ->
        val b = req.json()
        val o = store.byId("orders", g[0].toInt())
        val pid = b.optInt("product_id")
        review(store, o, o?.optString("customer_phone") ?: "", if (pid > 0) listOf(pid) else productIds(o), b)
    },
    Route("POST", "/api/mall/reviews") { req, _ ->
        val b = req.json()
        review(store, store.byId("orders", b.optInt("order_id")), b.optString("phone"), listOf(b.optInt("product_id")), b)
    },
    Route("GET", "/mall/([^/]+)") { _, g ->
        if (store.table("products").none { productImages(it).contains(g[0]) }) fail(404, "没有这张图") else {
            val img = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply { color = Color(g[0].hashCode() and 0xFFFFFF); fillRect(0, 0, 32, 32); dispose() }
            val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
            MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(out.toByteArray()))
        }
    },
)

private fun productIds(o: JSONObject?): List<Int> =
    o?.optJSONArray("items")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).optInt("product_id") } } ?: emptyList()

private fun productImages(p: JSONObject): List<String> =
    p.optJSONArray("images")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

/** A review needs a completed order of that phone containing each product; rating is 1..5. */
private fun review(store: Store, o: JSONObject?, phone: String, pids: List<Int>, b: JSONObject): MockResponse {
    if (o == null || o.optString("customer_phone") != phone || o.optString("status") != "completed")
        return fail(400, "只有自己已完成的订单可以评价")
    if (pids.isEmpty() || !productIds(o).containsAll(pids)) return fail(400, "这个订单里没有该商品")
    val rating = b.optInt("rating", 5).coerceIn(1, 5)
    val rows = pids.map {
        store.insert("reviews", JSONObject().put("product_id", it).put("order_id", o.optInt("id")).put("phone", phone)
            .put("rating", rating).put("comment", b.optString("comment")).put("created_at", store.now()))
    }
    return json(JSONObject().put("ok", true).put("reviews", jsonArray(rows)))
}

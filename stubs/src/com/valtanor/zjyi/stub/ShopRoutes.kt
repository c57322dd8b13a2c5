package com.valtanor.zjyi.stub

import org.json.JSONObject

/** The shop's catalogue paths. */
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
)

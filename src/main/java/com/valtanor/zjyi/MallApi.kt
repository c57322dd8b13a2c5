package com.valtanor.zjyi

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 商城接口：GET/POST JSON，带登录 token。服务器的出错回复（带 "detail" 或 "error"）原样交给调用方；
 * 回复不是 JSON 时给 {"error": …}。网络异常抛给调用方。
 */
object MallApi {
    const val BASE = "https://www.shop.example"

    private fun call(b: Request.Builder, token: String?): JSONObject {
        if (!token.isNullOrEmpty()) b.header("Authorization", "Bearer $token")
        Api.client.newCall(b.build()).execute().use { r ->
            val text = r.body?.string() ?: ""
            return try { JSONObject(text) } catch (e: Exception) { JSONObject().put("error", "HTTP ${r.code}") }
        }
    }

    fun get(path: String, token: String? = null): JSONObject = call(Request.Builder().url(BASE + path), token)

    fun post(path: String, body: JSONObject, token: String? = null): JSONObject =
        call(Request.Builder().url(BASE + path)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())), token)
}

/** 商品 JSON → MallProduct（字段见 stubs/data.json 的 products）。 */
fun mallProductOf(j: JSONObject): MallProduct {
    val imgs = j.optJSONArray("images")
    return MallProduct(
        j.optInt("id"), j.optString("name_zh"), j.optString("name_fr"), j.optString("desc_zh"), j.optString("desc_fr"),
        j.optLong("price_gnf"), if (j.isNull("member_price_gnf")) null else j.optLong("member_price_gnf"),
        j.optString("unit"), j.optInt("stock"), j.optInt("category_id"), j.optString("category_name"),
        if (imgs == null) emptyList() else (0 until imgs.length()).map { imgs.getString(it) },
    )
}

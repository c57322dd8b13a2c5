/*
 * Sends mall requests through the shared Api client, so the zjyi.server redirect applies here as
 * well. request makes the blocking call and always returns a JSONObject, and get and post move
 * that call onto the IO dispatcher. The two helpers turn reply arrays into rows and into product
 * records.
 */
package com.valtanor.zjyi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 商城接口：GET/POST JSON，带登录 token。服务器的出错回复（带 "detail" 或 "error"）原样交给调用方；
 * 回复不是 JSON 时给 {"error": …}。网络异常抛给调用方。请求在 IO 线程上跑，界面协程里可以直接调用。
 */
object MallApi {
    const val BASE = "https://www.shop.example"

    /** 阻塞的一次请求（body 为 null 时 GET），给已在后台线程上的调用方。 */
    fun request(path: String, body: JSONObject?, token: String?): JSONObject {
        val b = Request.Builder().url(BASE + path)
        if (body != null) b.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        // A null or empty token sends the request without an Authorization header.
        if (!token.isNullOrEmpty()) b.header("Authorization", "Bearer $token")
        Api.client.newCall(b.build()).execute().use { r ->
            val text = r.body?.string() ?: ""
            // A body that is empty or not JSON becomes an error object; an HTML page on a 502
            // reply, for example, gives {"error": "HTTP 502"}. A JSON error body is returned
            // unchanged, whatever its status.
            return try { JSONObject(text) } catch (e: Exception) { JSONObject().put("error", "HTTP ${r.code}") }
        }
    }

    suspend fun get(path: String, token: String? = null): JSONObject = withContext(Dispatchers.IO) { request(path, null, token) }

    suspend fun post(path: String, body: JSONObject, token: String? = null): JSONObject =
        withContext(Dispatchers.IO) { request(path, body, token) }
}

/** 回复里 key 数组的各行，没有时为空。 */
fun rows(j: JSONObject, key: String): List<JSONObject> =
    j.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()

/** 商品 JSON → MallProduct（字段见 stubs/data.json 的 products）。 */
fun mallProductOf(j: JSONObject): MallProduct {
    val imgs = j.optJSONArray("images")
    // isNull is true for a missing key as well as for a JSON null, so either case gives a null
    // member price. Other missing fields become 0 or empty strings.
    return MallProduct(
        j.optInt("id"), j.optString("name_zh"), j.optString("name_fr"), j.optString("desc_zh"), j.optString("desc_fr"),
        j.optLong("price_gnf"), if (j.isNull("member_price_gnf")) null else j.optLong("member_price_gnf"),
        j.optString("unit"), j.optInt("stock"), j.optInt("category_id"), j.optString("category_name"),
        if (imgs == null) emptyList() else (0 until imgs.length()).map { imgs.getString(it) },
    )
}

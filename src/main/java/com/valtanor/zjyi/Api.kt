/*
 * Wraps the HTTP calls of the translation side: JSON posts for translation and speech, multipart
 * image uploads for reading text and recognising images, and a GET for the product list. Every
 * call goes through the shared client, whose interceptor can send all requests to another host,
 * and the mall code reuses that same client. Each call blocks its thread with execute(), so
 * callers must stay off the main thread. Replies are reduced to plain Kotlin values, with null
 * marking a failed call where the method allows it.
 */
package com.valtanor.zjyi

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 翻译服务接口：翻译、朗读、OCR、识图、商品条。
 * The setting `zjyi.server` (a system property, e.g. http://127.0.0.1:8080) sends every request
 * of [client] there instead: the URLs written in the code stay as they are.
 */
object Api {
    private const val BASE = "https://api.voice-service.example"

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val server = System.getProperty("zjyi.server")
            val req = chain.request()
            // An unset or empty property leaves the request exactly as built.
            if (server.isNullOrEmpty()) chain.proceed(req) else {
                val to = server.toHttpUrl()
                chain.proceed(req.newBuilder()
                    .url(req.url.newBuilder().scheme(to.scheme).host(to.host).port(to.port).build()).build())
            }
        }
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private fun postJson(path: String, body: JSONObject): okhttp3.Response =
        client.newCall(Request.Builder().url(BASE + path).post(body.toString().toRequestBody(JSON)).build()).execute()

    /**
     * The image goes in the "image" part and the question in "ask". The parsed JSON is returned
     * only for a 2xx reply that has a body, otherwise null. IO exceptions are not caught here, so
     * they reach the callers of ocr and identifyFull.
     */
    private fun postFile(path: String, file: File, ask: String): JSONObject? {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("ask", ask)
            .addFormDataPart("image", file.name, file.asRequestBody("image/*".toMediaType()))
            .build()
        client.newCall(Request.Builder().url(BASE + path).post(form).build()).execute().use { r ->
            return if (r.isSuccessful) JSONObject(r.body?.string() ?: return null) else null
        }
    }

    /** 译文和注释（note），失败为 null。 */
    fun translate(text: String, from: String, to: String): Pair<String, String>? = try {
        // Any exception, including a body that is not JSON, becomes null through the outer catch.
        postJson("/api/translate", JSONObject().put("text", text).put("from", from).put("to", to)).use { r ->
            if (!r.isSuccessful) null else {
                val j = JSONObject(r.body?.string() ?: "{}")
                val t = j.optString("translation")
                // A reply without a non-empty translation counts as a failure, while a missing
                // note becomes an empty string.
                if (t.isEmpty()) null else t to j.optString("note")
            }
        }
    } catch (e: Exception) { null }

    /** 朗读音频字节，失败为 null。 */
    fun tts(text: String, lang: String): ByteArray? =
        postJson("/api/tts", JSONObject().put("text", text).put("lang", lang)).use { r ->
            if (r.isSuccessful) r.body?.bytes() else null
        }

    /** 图片里的文字，失败为 null。 */
    fun ocr(file: File, ask: String = ""): String? = postFile("/api/ocr", file, ask)?.optString("text")

    /** 识图：描述、要说的法语、中文，失败为 null。 */
    fun identifyFull(file: File, ask: String): Triple<String, String, String>? =
        postFile("/api/identify", file, ask)?.let {
            // Missing fields become empty strings, so every 2xx reply with a JSON body gives a
            // Triple.
            Triple(it.optString("description"), it.optString("say_fr"), it.optString("say_zh"))
        }

    fun products(): List<Product> {
        // The body is read and the response closed before parsing. Only a missing body yields an
        // empty list at this step.
        val body = client.newCall(Request.Builder().url("$BASE/api/products").build()).execute()
            .use { it.body?.string() } ?: return emptyList()
        // Without a products array the result is empty. Missing fields default to 0 or an empty
        // string.
        val a = JSONObject(body).optJSONArray("products") ?: JSONArray()
        return (0 until a.length()).map { i ->
            val p = a.getJSONObject(i)
            Product(p.optInt("id"), p.optString("name"), p.optLong("price"), p.optString("image"))
        }
    }
}

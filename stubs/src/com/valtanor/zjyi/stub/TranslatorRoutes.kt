/*
 * Stub server, translator paths.
 * - /api/translate: a STAND-IN for a translation service: a small zh<->fr glossary (Glossary.kt).
 *   It translates only the phrases it lists (with their pinyin as the note) and fails (422) for
 *   anything else.
 * - /api/tts: handed to Debian's espeak-ng (voice fr or cmn), WAV bytes.
 * - /api/ocr: handed to tesseract (chi_sim+fra).
 * - /api/identify: a STAND-IN for image identification: it reads the picture's text with
 *   tesseract and, when the glossary knows it, says it in French (say_fr) and Chinese (say_zh).
 * - /api/products: the product list from store.table("products").
 * - /ws: the voice socket (VoiceSocket.kt).
 */
package com.valtanor.zjyi.stub

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

/** Runs a program and returns its standard output, or null if it fails. */
private fun run(vararg cmd: String): ByteArray? {
    val p = ProcessBuilder(*cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val out = p.inputStream.readBytes()
    return if (p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0) out else null
}

/** The uploaded "image" part of a multipart form. */
private fun imageOf(req: Req): ByteArray? {
    val boundary = req.raw.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: return null
    MultipartReader(Buffer().write(req.bytes), boundary).use { r ->
        while (true) {
            val part = r.nextPart() ?: return null
            if (part.headers["Content-Disposition"]?.contains("name=\"image\"") == true) return part.body.readByteArray()
        }
    }
}

/** tesseract's text; spaces it puts between Chinese characters are dropped. */
fun ocr(image: ByteArray): String {
    val f = File.createTempFile("ocr", ".img").apply { writeBytes(image) }
    try {
        val text = run("tesseract", f.path, "stdout", "-l", "chi_sim+fra")?.toString(Charsets.UTF_8) ?: ""
        return text.replace(Regex("(?<=[\\u4e00-\\u9fff])\\s+(?=[\\u4e00-\\u9fff])"), "").trim()
    } finally { f.delete() }
}

fun translatorRoutes(store: Store): List<Route> = listOf(
    Route("POST", "/api/translate") { req, _ ->
        val j = req.json()
        val r = translate(j.optString("text"), j.optString("from"), j.optString("to"))
            ?: return@Route fail(422, "无法翻译")
        json(JSONObject().put("translation", r.first).put("note", r.second))
    },
    Route("POST", "/api/tts") { req, _ ->
        val j = req.json()
        val wav = run("espeak-ng", "-v", if (j.optString("lang") == "zh") "cmn" else "fr", "--stdout", j.optString("text"))
            ?: return@Route fail(500, "espeak-ng failed")
        MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav))
    },
    Route("POST", "/api/ocr") { req, _ ->
        val img = imageOf(req) ?: return@Route fail(400, "no image")
        json(JSONObject().put("text", ocr(img)))
    },
    Route("POST", "/api/identify") { req, _ ->
        val img = imageOf(req) ?: return@Route fail(400, "no image")
        val text = ocr(img)
        val e = lookup(text, "zh") ?: lookup(text, "fr")
        json(JSONObject().put("description", if (text.isEmpty()) "" else "图中的文字：$text")
            .put("say_fr", e?.fr ?: "").put("say_zh", e?.zh ?: ""))
    },
    Route("GET", "/api/products") { _, _ ->
        json(JSONObject().put("products", jsonArray(store.table("products").map {
            JSONObject().put("id", it.optInt("id")).put("name", it.optString("name_zh"))
                .put("price", it.optLong("price_gnf")).put("image", it.optJSONArray("images")?.optString(0) ?: "")
        })))
    },
    Route("GET", "/ws") { _, _ -> MockResponse().withWebSocketUpgrade(VoiceSocket(store)) },
)

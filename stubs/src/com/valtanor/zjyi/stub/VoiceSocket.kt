/*
 * Stub server: the voice socket (/ws). A STAND-IN for speech recognition: it cannot hear words.
 * It reads the config message and pcm16 frames, tells speech from silence by each frame's energy
 * (RMS, the app's threshold), sends "sound" and growing "partial" captions while speech goes on,
 * and a "final" (text, lang, translation, note) after 5 silent frames. The phrase "heard" is picked
 * from the glossary by the speech's pitch (zero crossings): one glossary entry per 100 Hz, Chinese
 * below 1 kHz, French above; its translation comes from the glossary.
 * Each session is a row of store.table("voice_sessions") (config, frames, speech_frames,
 * silent_frames); [voiceSockets] holds the open sessions; setting [drop] makes the next frame cut
 * the connection, as a dropped network would.
 */
package com.valtanor.zjyi.stub

import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

val voiceSockets = CopyOnWriteArrayList<VoiceSocket>()

class VoiceSocket(private val store: Store) : WebSocketListener() {
    @Volatile var drop = false
    private val row = JSONObject().put("frames", 0).put("speech_frames", 0).put("silent_frames", 0)
    private var speech = 0
    private var silent = 0
    private var crossings = 0L
    private var samples = 0L

    override fun onOpen(webSocket: WebSocket, response: Response) {
        voiceSockets.add(this)
        synchronized(store) { store.insert("voice_sessions", row) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val j = JSONObject(text)
        if (j.optString("type") == "config") synchronized(store) { row.put("config", j) }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        if (drop) throw IOException("dropped")   // MockWebServer then closes the connection
        val b = bytes.toByteArray()
        val n = b.size / 2
        if (n == 0) return
        var sum = 0.0
        var prev = 0
        var zc = 0
        for (i in 0 until n) {
            val s = (b[2 * i].toInt() and 0xFF) or (b[2 * i + 1].toInt() shl 8)
            sum += (s / 32768.0) * (s / 32768.0)
            if (i > 0 && (s >= 0) != (prev >= 0)) zc++
            prev = s
        }
        val loud = Math.sqrt(sum / n) >= 0.0025
        synchronized(store) {
            row.put("frames", row.optInt("frames") + 1)
            row.put(if (loud) "speech_frames" else "silent_frames", row.optInt(if (loud) "speech_frames" else "silent_frames") + 1)
        }
        if (loud) {
            speech++; silent = 0; crossings += zc; samples += n
            val (e, lang) = heard()
            val phrase = if (lang == "zh") e.zh else e.fr
            if (speech % 3 == 1) webSocket.send(JSONObject().put("type", "sound").toString())
            webSocket.send(JSONObject().put("type", "partial").put("lang", lang)
                .put("text", phrase.take(speech * (if (lang == "zh") 1 else 4))).toString())
        } else if (speech > 0 && ++silent >= 5) {
            val (e, lang) = heard()
            val text = if (lang == "zh") e.zh else e.fr
            val tr = translate(text, lang, if (lang == "zh") "fr" else "zh")
            webSocket.send(JSONObject().put("type", "final").put("text", text).put("lang", lang)
                .put("translation", tr?.first ?: "").put("note", tr?.second ?: "").toString())
            speech = 0; silent = 0; crossings = 0; samples = 0
        }
    }

    /** The stand-in's "recognised" phrase: chosen by the pitch of the speech so far. */
    private fun heard(): Pair<Entry, String> {
        val hz = crossings / 2.0 / (samples / 16000.0)
        return GLOSSARY[(hz / 100).toInt() % GLOSSARY.size] to (if (hz < 1000) "zh" else "fr")
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { voiceSockets.remove(this) }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { voiceSockets.remove(this) }
}

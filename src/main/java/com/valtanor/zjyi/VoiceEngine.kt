/*
 * Streams microphone audio to a speech service over a WebSocket and turns the service's JSON
 * replies into callbacks. start opens the socket and the recorder together. The recording thread
 * reads 100 ms PCM frames, gates them by loudness, and passes the kept frames to send. send either
 * writes a frame to the socket or queues it until onOpen has sent the config message and flushed
 * the queue. sendLock, wsReady and pending are shared between the recording thread and the socket
 * callbacks, and stop clears running first, which ends both the reconnect attempts and the
 * recording loop.
 */
package com.valtanor.zjyi

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.collections.ArrayDeque
import kotlin.math.max
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Real-time engine: mic -> WebSocket (pcm16/16kHz) -> server, which streams back
 * progressive `partial` captions and `final` bilingual results.
 */
class VoiceEngine {
    /**
     * These callbacks are called from the WebSocket listener's callbacks, not on the thread that
     * called start.
     */
    var onPartial: ((String, String) -> Unit)? = null            // text, lang
    var onTranslationPartial: ((String, String, String) -> Unit)? = null // text, translation, lang
    var onFinal: ((String, String, String, String, String) -> Unit)? = null // text, lang, translation, susu, note
    var onSound: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onConnected: (() -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null

    private var ws: WebSocket? = null
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * The recording loop and the reconnect logic both read this flag, and only start and stop
     * change it.
     */
    @Volatile var running = false
        private set
    /**
     * The recording thread checks muted and ttsHold once per frame. While either is set, frames
     * are read and discarded, and the speech gate's state stays as it was.
     */
    @Volatile var muted = false
    @Volatile var ttsHold = false   // TTS 正在播放，mic 音频暂停上传，避免回声

    private val sampleRate = 16000

    fun start() {
        if (running) return
        running = true
        reconnects = 0
        // Clearing the queue under the lock drops audio left from an earlier session, so it is not
        // replayed on the new socket.
        synchronized(sendLock) { wsReady = false; pending.clear() }
        connect()
        startRecording()
    }

    /**
     * Counts reconnects since the last successful open. onOpen resets it, so the limit of 5
     * applies to consecutive failures only.
     */
    private var reconnects = 0

    fun stop() {
        running = false
        synchronized(sendLock) { wsReady = false; pending.clear() }
        // Code 1000 is the normal-closure status. Because running is already false, onClosed for
        // this socket neither reconnects nor reports a disconnect.
        try { ws?.close(1000, null) } catch (_: Exception) {}
        ws = null
        try { record?.stop() } catch (_: Exception) {}
        try { record?.release() } catch (_: Exception) {}
        record = null
        // With record set to null, the recording thread's identity check fails and its loop ends.
        thread = null
    }

    private fun connect() {
        val req = Request.Builder().url("wss://api.voice-service.example/ws?token=YOUR_API_TOKEN").build()
        ws = Api.client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                reconnects = 0
                // 客户端 config 消息：pcm16/16kHz，语言自动识别，mode=convo
                webSocket.send("""{"type":"config","format":"pcm16","sample_rate":16000,"lang":"auto","mode":"convo"}""")
                // The flush runs under sendLock and after the config message. This stops send from
                // writing a newer frame ahead of the queued ones, so the server gets the config
                // first and the audio in capture order.
                synchronized(sendLock) {
                    wsReady = true
                    while (pending.isNotEmpty()) {
                        val b = pending.removeFirst()
                        try { webSocket.send(b.toByteString()) } catch (_: Exception) {}
                    }
                }
                onConnected?.invoke()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val j = JSONObject(text)
                    // Unknown types are ignored, and text that is not valid JSON is dropped by the
                    // catch. A missing field becomes an empty string through optString.
                    when (j.optString("type")) {
                        "final" -> onFinal?.invoke(
                            j.optString("text"), j.optString("lang"),
                            j.optString("translation"), j.optString("translation_susu").ifEmpty { j.optString("susu") },
                            j.optString("note"))
                        "partial" -> onPartial?.invoke(j.optString("text"), j.optString("lang"))
                        "translation_partial" -> onTranslationPartial?.invoke(j.optString("text"), j.optString("translation"), j.optString("lang"))
                        "sound" -> onSound?.invoke()
                        "error" -> onError?.invoke(j.optString("message", "服务器出错了"))
                    }
                } catch (_: Exception) {}
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Clearing wsReady makes send queue frames in pending while the socket is down.
                // With five retries 2.5 s apart, an unreachable server is reported through
                // onDisconnected at the sixth failure, after about 12.5 s of waiting.
                wsReady = false
                // 连接断开时自动重连：最多 5 次，每次间隔 2.5 秒
                // Only while this socket is still the engine's: after a stop and start during the
                // sleep, start's socket is the one in use.
                if (running && reconnects < 5) { reconnects++; Thread.sleep(2500); if (running && ws === webSocket) connect() }
                else if (running) onDisconnected?.invoke()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                wsReady = false
                // This uses the same retry rule as onFailure, so a close started by the server is
                // also retried.
                if (running && reconnects < 5) { reconnects++; Thread.sleep(2500); if (running && ws === webSocket) connect() }
                else if (running) onDisconnected?.invoke()
            }
        })
    }

    // 连接建立前的音频先攒在这里，连上后补发
    private val pending = ArrayDeque<ByteArray>()
    /**
     * send reads this flag under sendLock to choose between writing a frame and queuing it.
     */
    @Volatile private var wsReady = false
    private val sendLock = Any()

    private fun startRecording() {
        val min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(min, 8192))
        record = rec
        rec.startRecording()

        thread = Thread {
            val chunk = ShortArray(1600) // 100 ms frames
            // 边界音保护：说话前留 5 帧（0.5s）、说完后继续发 8 帧（0.8s）
            val preBuf = ArrayDeque<ByteArray>()   // 静音缓冲，进入说话时先刷出去
            // hold counts the trailing frames still to send after speech stops. inSpeech stays
            // true from the first loud frame until hold reaches 0.
            var hold = 0
            var inSpeech = false
            // Ends when this recorder is no longer the engine's, so a stop and start while this
            // thread waits in read() leaves it no released recorder to read.
            while (running && record === rec) {
                // This read blocks. n is the number of samples read and is negative on error, so
                // only the first n entries of chunk are valid.
                val n = rec.read(chunk, 0, chunk.size)
                // TTS 播放或静音时不上传
                if (n <= 0 || ttsHold || muted) continue

                // 短时能量 (RMS)：分辨说话与静音
                var sum = 0.0
                for (i in 0 until n) { val s = chunk[i] / 32768.0; sum += s * s }
                // Samples are scaled to [-1, 1). A steady amplitude of 82 gives 82/32768 ≈ 0.00250
                // and counts as speech, while 81 gives ≈ 0.00247 and does not.
                val rms = Math.sqrt(sum / n)

                val bytes = ByteArray(n * 2)
                for (i in 0 until n) {
                    // The output is little-endian pcm16: the sample -2 (0xFFFE) becomes the bytes
                    // 0xFE then 0xFF.
                    val s = chunk[i].toInt()
                    bytes[i * 2] = (s and 0xFF).toByte()
                    bytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
                }

                // 说话门限：0.0025 ≈ -52 dBFS
                val speechNow = rms >= 0.0025
                if (speechNow) {
                    if (!inSpeech) {
                        // 刚进入说话：先把保留的静音缓冲刷出去，避免吞第一个字
                        while (preBuf.isNotEmpty()) send(preBuf.removeFirst())
                        inSpeech = true
                    }
                    // Each loud frame resets the tail to 8, so an utterance ends only after 8
                    // quiet frames in a row.
                    hold = 8
                    send(bytes)
                } else if (inSpeech && hold > 0) {
                    hold--
                    send(bytes)            // 说完后继续发 8 帧
                    if (hold == 0) inSpeech = false
                } else {
                    preBuf.addLast(bytes)   // 静音帧先攒住，不上传
                    // Frames removed here are never sent.
                    while (preBuf.size > 5) preBuf.removeFirst()   // 只留 0.5s 头部保护
                }
            }
        }.also { it.start() }
    }

    private fun send(bytes: ByteArray) {
        synchronized(sendLock) {
            if (wsReady) {
                try { ws?.send(bytes.toByteString()) } catch (_: Exception) {}
            } else {
                pending.addLast(bytes)
                // 150 frames of 100 ms make the 15 s cap. The oldest frames are dropped first, so
                // after a long outage the server receives the most recent audio.
                while (pending.size > 150) pending.removeFirst()   // 预缓冲最多约 15 秒音频
            }
        }
    }
}

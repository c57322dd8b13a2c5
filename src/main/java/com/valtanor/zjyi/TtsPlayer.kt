/*
 * Plays spoken audio for a piece of text and exposes Compose-observable state (tag, progress,
 * duration, paused) for the UI. speak either pauses or resumes the current player when given the
 * same tag, or stops everything and fetches new audio. A fresh fetch runs on an IO coroutine: the
 * mp3 bytes go to a cache file, and a MediaPlayer is prepared and started on it. A background
 * thread then copies the play position into progress every 120 ms while a player is set. The
 * generation counter shared by speak and stop lets a superseded fetch drop its result, and finish
 * resets the state and calls onDone.
 */
package com.valtanor.zjyi

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 播放朗读 + 进度跟踪。给同一标签再次点击时暂停/继续（toggle），
 * 每次播放带代次计数，停止/换段后旧的 MediaPlayer 与异步回调不会再污染新状态。
 */
class TtsPlayer(private val context: Context) {
    private var job: Job? = null
    private var pollThread: Thread? = null
    private var player: MediaPlayer? = null
    private var file: File? = null   // the playing mp3, deleted when playback ends or stops

    // 每次播放递增的代次号；异步回调若与当前代次不符即作废
    @Volatile private var gen = 0

    /**
     * Volatile because the IO coroutine, the listeners and the UI all touch it; it becomes true
     * only after a player is started or resumed.
     */
    @Volatile var playing = false
        private set
    var currentTag by mutableStateOf<String?>(null)
        private set
    /**
     * Derived as currentPosition / duration, for example 3000 ms into a 12000 ms clip gives 0.25.
     */
    var progress by mutableStateOf(0f)   // 0..1
        private set
    var durationMs by mutableStateOf(0)
        private set
    var paused by mutableStateOf(false)
        private set
    var onDone: (() -> Unit)? = null

    /** tag: 用于 UI 标记当前哪块在读；点已播放的同标签则暂停/继续 */
    fun speak(text: String, lang: String, tag: String = text) {
        if (text.isBlank()) return
        val existing = player
        // The toggle needs both a live player and a matching tag; a different tag, or no player
        // yet while a fetch runs, falls through to a full restart.
        if (existing != null && currentTag == tag) {
            try {
                if (existing.isPlaying) {
                    existing.pause(); paused = true; playing = false
                } else {
                    existing.start(); paused = false; playing = true; startPoll()
                }
            } catch (_: Exception) {}
            return
        }
        stop()
        // The captured value is compared with gen after each suspend or blocking step; any later
        // speak or stop changes gen and voids this run.
        val myGen = ++gen
        currentTag = tag
        progress = 0f; durationMs = 0; paused = false
        job = CoroutineScope(Dispatchers.IO).launch {
            val mp3 = try { Api.tts(text, lang) } catch (_: Exception) { null }
            // stop()/重新播放 已让 callback 失效，这里直接作废
            if (myGen != gen) return@launch
            // A failed or empty fetch still calls finish, so the tag clears and onDone fires.
            if (mp3 == null || mp3.isEmpty()) { finish(); return@launch }
            try {
                val f = File(context.cacheDir, "tts_${System.currentTimeMillis()}.mp3")
                f.writeBytes(mp3)
                val mp = MediaPlayer().apply {
                    setDataSource(f.absolutePath)
                    // Completion deletes the file itself, then finish nulls player so the poll
                    // loop breaks on its next pass.
                    setOnCompletionListener { it.release(); f.delete(); finish() }
                    setOnErrorListener { m, _, _ -> m.release(); f.delete(); finish(); true }
                    // Cleans up here before rethrowing, because the outer catch only calls finish.
                    try { prepare() } catch (e: Exception) { release(); f.delete(); throw e }
                }
                // prepare 期间可能又被点了别的 → 作废，丢弃
                if (myGen != gen) { mp.release(); f.delete(); return@launch }
                // player must be set before startPoll, since the poll loop exits as soon as it
                // reads null.
                player = mp; file = f
                durationMs = mp.duration
                playing = true
                mp.start()
                startPoll()
            } catch (_: Exception) { finish() }
        }
    }

    private fun startPoll() {
        // Interrupting the previous thread keeps a single poller after pause and resume.
        pollThread?.interrupt()
        pollThread = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    val mp = player ?: break
                    try {
                        val d = mp.duration
                        // Skipping a non-positive duration avoids dividing by zero.
                        if (d > 0) progress = mp.currentPosition / d.toFloat()
                    } catch (_: Exception) { break }
                    Thread.sleep(120)
                }
            } catch (_: InterruptedException) {}
        }.apply { start() }
    }

    private fun finish() {
        playing = false; paused = false; progress = 0f; currentTag = null
        player = null
        onDone?.invoke()
    }

    fun stop() {
        // A new generation makes a fetch still under way stale, so it never starts playing.
        gen++
        job?.cancel()
        pollThread?.interrupt()
        // Stop and release are guarded separately, so a failing stop still lets release run.
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
        file?.delete(); file = null
        playing = false; paused = false; progress = 0f; currentTag = null
    }
}

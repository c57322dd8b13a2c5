/*
 * Debounced live-subtitle translation: waits 350 ms, gives up if the subtitle text has changed,
 * translates between zh and fr on Dispatchers.IO, and publishes the result only if the subtitle
 * still shows the same text.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// 提取自 MainActivity：实时翻译字幕的后台任务（编排层）
class LiveTranslateJob(
    private val text: String,
    private val liveTextState: MutableState<String>,
    private val liveTransState: MutableState<String>
) {
    suspend fun execute() {
        delay(350)                    // 防抖，文字没变才翻译
        if (liveTextState.value != text) return
        // Any text that isZhText rejects is treated as French, so the direction is always zh→fr or
        // fr→zh.
        val f = if (isZhText(text)) "zh" else "fr"
        val to = if (f == "zh") "fr" else "zh"
        val r = withContext(Dispatchers.IO) { TranslateCall(text, f, to).execute() }
        // 再次确认还是同一句话才接收结果，防止旧结果覆盖新字幕
        if (r != null && liveTextState.value == text) liveTransState.value = r.first
    }
}

/*
 * Voice counterpart of translateTypedInput: same direction rule and bubble fields, but demo
 * bubbles are dropped first, so the first real sentence clears them.
 */
package com.valtanor.zjyi

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * 把一句话送进翻译管线：
 * 判断语言 → 取译文和拼音 → 去掉示例气泡后加入新气泡 → 写历史 → 朗读译文。
 */
suspend fun translateVoiceInput(
    text: String,
    context: Context,
    bubbles: MutableState<List<Bubble>>,
    engine: VoiceEngine,
    tts: TtsPlayer
) {
    val from = if (isZhText(text)) "zh" else "fr"
    val to = if (from == "zh") "fr" else "zh"
    val result = translateVoiceText(text, from, to)
    // The failure text still shows as the translation, and the note falls back to empty when the
    // pair is null.
    bubbles.value = bubbles.value.filterNot { it.demo } + Bubble(
        roleClient = from == "zh",
        text = text,
        translation = result?.first ?: "（翻译失败）",
        note = result?.second ?: ""
    )
    if (result != null) {
        HistoryStore.save(context, text, result.first, from == "zh")
        speak(engine, tts, result.first, to)
    }
}

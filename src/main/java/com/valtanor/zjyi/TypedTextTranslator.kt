/*
 * Unlike translateVoiceInput, this keeps demo bubbles and only appends; the bubble is added even
 * on failure, before history and speech run.
 */
package com.valtanor.zjyi

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * 翻译键盘打字的内容：文字里有中文字符就按中文译成法文，否则按法文译成中文；
 * 译文进气泡，成功时写历史并朗读译文。
 */
suspend fun translateTypedInput(
    text: String,
    context: Context,
    typeBubbles: MutableState<List<Bubble>>,
    engine: VoiceEngine,
    tts: TtsPlayer
) {
    val from = if (isZhText(text)) "zh" else "fr"
    // The target is always the other of the two codes; for example, "bonjour" has no Chinese
    // characters, so it goes fr to zh.
    val to = if (from == "zh") "fr" else "zh"
    val result = translateTypedText(text, from, to)
    typeBubbles.value = typeBubbles.value + Bubble(
        roleClient = from == "zh",
        text = text,
        translation = result?.first ?: "（翻译失败）",
        note = result?.second ?: ""
    )
    // History and speech both use result.first; a failed call writes nothing and stays silent.
    if (result != null) {
        HistoryStore.save(context, text, result.first, from == "zh")
        speak(engine, tts, result.first, to)
    }
}

/*
 * Runs one recognized utterance through a round trip: it guesses the language, translates off the
 * main thread, updates the state, and then saves to history and speaks only when a translation
 * pair came back.
 */
package com.valtanor.zjyi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 语音识别后的翻译：按文字判定中文/法语，译成另一种语言，去掉演示气泡后追加结果气泡；
 * 翻译成功则存入历史并朗读译文。
 */
suspend fun addSpokenTranslation(text: String, context: Context, state: MutableState<List<Bubble>>,
                                         engine: VoiceEngine, tts: TtsPlayer) {
    // Any text that isZhText rejects is treated as French, so input such as "bonjour" goes fr→zh
    // and its bubble gets roleClient=false.
    val inputLang = if (isZhText(text)) "zh" else "fr"
    val outputLang = if (inputLang == "zh") "fr" else "zh"
    val trans = withContext(Dispatchers.IO) { Api.translate(text, inputLang, outputLang) }
    state.value = state.value.filterNot { it.demo } +
        Bubble(roleClient = inputLang == "zh", text = text,
            translation = trans?.first ?: "（翻译失败）", note = trans?.second ?: "")
    if (trans != null) {
        HistoryStore.save(context, text, trans.first, inputLang == "zh")
        speak(engine, tts, trans.first, outputLang)
    }
}

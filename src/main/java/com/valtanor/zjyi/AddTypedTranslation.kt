/*
 * Follows the same steps as the spoken path for keyboard input, but appends to the existing list
 * without filtering, so demo bubbles stay visible after typing.
 */
package com.valtanor.zjyi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 键盘输入文字的翻译：按文字判定中文/法语，译成另一种语言，追加到输入气泡列表；
 * 翻译成功则存入历史并朗读译文。
 */
suspend fun addTypedTranslation(text: String, context: Context, state: MutableState<List<Bubble>>,
                                        engine: VoiceEngine, tts: TtsPlayer) {
    val inputLang = if (isZhText(text)) "zh" else "fr"
    val outputLang = if (inputLang == "zh") "fr" else "zh"
    // The network call runs on Dispatchers.IO, and withContext resumes on the caller's context
    // before the state below is written.
    val trans = withContext(Dispatchers.IO) { Api.translate(text, inputLang, outputLang) }
    // Demo bubbles are kept here; a failed translation shows a placeholder text with an empty
    // note.
    state.value = state.value +
        Bubble(roleClient = inputLang == "zh", text = text,
            translation = trans?.first ?: "（翻译失败）", note = trans?.second ?: "")
    // A null result skips both saving and speaking, so a failed translation leaves only the
    // placeholder bubble.
    if (trans != null) {
        HistoryStore.save(context, text, trans.first, inputLang == "zh")
        speak(engine, tts, trans.first, outputLang)
    }
}

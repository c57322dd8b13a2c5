package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 中文自由文字 → 译成法语，去掉演示气泡后追加一个 roleClient=true 的气泡。 */
suspend fun addChineseBubble(custom: String, state: MutableState<List<Bubble>>,
                                     engine: VoiceEngine, tts: TtsPlayer) {
    // Chinese input is always translated to French here; a null result means the translation
    // failed.
    val trans = withContext(Dispatchers.IO) { Api.translate(custom, "zh", "fr") }
    val translation = trans?.first
    // Demo bubbles are dropped first, and on failure the bubble is still added with an empty
    // translation.
    state.value = state.value.filterNot { it.demo } +
        Bubble(roleClient = true, text = custom, translation = translation ?: "")
    // 翻译成功才朗读法语译文
    if (translation != null) speak(engine, tts, translation, "fr")
}

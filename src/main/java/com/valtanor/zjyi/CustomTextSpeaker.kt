/*
 * Translates a custom sentence, waits for the result, then updates the bubbles before any speech
 * starts.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState

/**
 * 说出自定义句子：去掉示例气泡后把句子和译文放进气泡列表，有译文就把法文朗读出来。
 */
suspend fun speakCustomText(
    custom: String,
    bubbles: MutableState<List<Bubble>>,
    engine: VoiceEngine,
    tts: TtsPlayer
) {
    val translation = translateCustomText(custom)
    val french = translation?.first
    // On a null translation the bubble still appears, with an empty translation and no speech.
    bubbles.value = bubbles.value.filterNot { it.demo } + Bubble(
        roleClient = true, text = custom, translation = french ?: ""
    )
    if (french != null) speak(engine, tts, french, "fr")
}

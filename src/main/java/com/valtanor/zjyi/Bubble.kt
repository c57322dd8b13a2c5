/*
 * Defines the chat bubble record and two helpers for the translator page: one detects Chinese
 * text, and one speaks a translation while the microphone is held.
 */
package com.valtanor.zjyi

/**
 * 对话气泡。roleClient：中文一方（靠右）；text 原文；translation 译文；note 注释/读音；
 * demo 演示气泡；imagePath 截图；replayText/replayZh 识图后要说的话；streaming 识别中的占位。
 */
data class Bubble(
    val roleClient: Boolean,
    val text: String,
    val translation: String,
    val note: String = "",
    val demo: Boolean = false,
    val imagePath: String? = null,
    val replayText: String = "",
    val replayZh: String = "",
    val streaming: Boolean = false,
)

/** 有汉字就算中文。 */
fun isZhText(s: String): Boolean = s.any { it.code in 0x4E00..0x9FFF }

/** 朗读译文；播放期间停传麦克风（engine.ttsHold），读完再放开。 */
fun speak(engine: VoiceEngine, tts: TtsPlayer, text: String, lang: String) {
    // The hold and the onDone callback are both set before playback starts, so the callback is
    // already in place to release the hold when playback finishes.
    engine.ttsHold = true
    tts.onDone = { engine.ttsHold = false }
    tts.speak(text, lang)
}

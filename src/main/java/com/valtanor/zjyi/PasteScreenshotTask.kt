/*
 * Turns a pasted screenshot into chat bubbles. The image is copied and a streaming placeholder
 * bubble tagged with the file path is shown. The OCR and translation result then replaces it with
 * a result or error bubble. A successful translation is saved to history and spoken aloud. The
 * path is the key that links every later update to this screenshot's bubbles.
 */
package com.valtanor.zjyi

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 处理粘贴入来的截图。
 * 流程：复制截图 → 先插一条流式占位 bubble → ocrTranslateFile 识别并翻译
 * → 把占位 bubble 替换为真结果 → 尝试入历史 + 自动朗读 → 用户没填问题时顺手后台跑一次 identifySayFr。
 */
private suspend fun pasteScreenshotTask(
    context: Context,
    uri: Uri,
    ask: String,
    scope: CoroutineScope,
    typeBubblesState: MutableState<List<Bubble>>,
    engine: VoiceEngine,
    tts: TtsPlayer,
) {
    val file = copyPastedImage(context, uri)
    if (file == null) {
        context.toast("截图没读出来，再粘贴一次")
        return
    }
    val path = file.absolutePath
    // 先放一条「正在识别」的气泡占位，让用户立刻看到反馈
    typeBubblesState.value = typeBubblesState.value + Bubble(
        roleClient = true,
        text = "正在识别截图…",
        translation = "",
        streaming = true,
        imagePath = path,
    )
    // 识别截图文字并翻译
    val result = ocrTranslateFile(file, ask)
    // 把占位 bubble 替换为真结果
    // Only the streaming bubble for this path is dropped; earlier result bubbles of the same path
    // stay.
    typeBubblesState.value = typeBubblesState.value.filterNot { it.streaming && it.imagePath == path }
    // The placeholder is already gone here, so a failed recognition leaves only this error bubble
    // for the path.
    if (result == null) {
        typeBubblesState.value = typeBubblesState.value + Bubble(
            roleClient = true,
            text = "没认出文字，换一张清楚的截图再试",
            translation = "",
            imagePath = path,
        )
        return
    }
    val (original, srcCode, transPair) = result
    // Any source other than zh is translated into zh; for example, fr gives zh.
    val dstCode = if (srcCode == "zh") "fr" else "zh"
    // Chinese source text becomes a client-role bubble, and all other text gets the other role.
    val right = srcCode == "zh"
    // A null pair still produces a bubble, showing a failure marker instead of a translation.
    val transText = transPair?.first ?: "（翻译失败）"
    val transReading = transPair?.second ?: ""
    typeBubblesState.value = typeBubblesState.value + Bubble(
        roleClient = right,
        text = original,
        translation = transText,
        note = transReading,
        imagePath = path,
    )
    // History and speech only happen when the translation succeeded.
    if (transPair != null) {
        HistoryStore.save(context, original, transPair.first, srcCode == "zh")
        speak(engine, tts, transPair.first, dstCode)
    }
    // 没填问题时顺手后台跑一次 identifySayFr，结果写回这张截图的气泡
    if (ask.isBlank()) {
        // Launched in the caller's scope so this function returns without waiting for
        // identifySayFr.
        scope.launch {
            val (fr, zh) = identifySayFr(file, ask)
            if (fr.isNotBlank()) {
                // Every bubble with this path gets the replay text, and a blank fr leaves all
                // bubbles unchanged.
                typeBubblesState.value = typeBubblesState.value.map {
                    if (it.imagePath == path) it.copy(replayText = fr, replayZh = zh) else it
                }
            }
        }
    }
}

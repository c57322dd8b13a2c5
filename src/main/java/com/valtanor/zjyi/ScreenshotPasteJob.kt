/*
 * Handles a pasted screenshot by copying it to a file and adding a streaming placeholder bubble
 * tagged with the file path. It then runs OCR and translation and swaps the placeholder for a
 * result or failure bubble. On success it saves history and speaks the translation. With a blank
 * question it also launches a background identify job that later updates bubbles with the same
 * path.
 */
package com.valtanor.zjyi

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 提取自 MainActivity：收到粘贴的截图时的完整处理流水线
class ScreenshotPasteJob(
    private val context: Context,
    private val uri: Uri,
    private val ask: String,
    private val scope: CoroutineScope,
    private val typeBubbles: MutableState<List<Bubble>>,
    private val engine: VoiceEngine,
    private val tts: TtsPlayer
) {
    suspend fun execute() {
        val file = copyPastedImage(context, uri)
        if (file == null) { context.toast("截图没读出来，再粘贴一次"); return }
        val path = file.absolutePath
        typeBubbles.value = typeBubbles.value + Bubble(true, "正在识别截图…", "", streaming = true, imagePath = path)
        val r = ocrTranslateFile(file, ask)
        // Removes only the streaming placeholder for this path, so bubbles for other images stay.
        typeBubbles.value = typeBubbles.value.filterNot { it.streaming && it.imagePath == path }
        if (r == null) {
            typeBubbles.value = typeBubbles.value + Bubble(true, "没认出文字，换一张清楚的截图再试", "", imagePath = path)
        } else {
            val (orig, lang, tr) = r
            val to = if (lang == "zh") "fr" else "zh"
            // A null translation still shows the recognized text with a fixed failure label, and
            // the history and speech steps below are skipped.
            val trText = tr?.first ?: "（翻译失败）"
            val trRom = tr?.second ?: ""
            typeBubbles.value = typeBubbles.value + Bubble(lang == "zh", orig, trText, note = trRom, imagePath = path)
            if (tr != null) {
                HistoryStore.save(context, orig, tr.first, lang == "zh")
                speak(engine, tts, tr.first, to)
            }
            // 没带问题时，后台再识别这张图要说的法语，写回该气泡（不覆盖上方翻译）
            if (ask.isBlank()) scope.launch { TypeBubbleIdentifyJob(file, ask, typeBubbles, path).execute() }
        }
    }
}

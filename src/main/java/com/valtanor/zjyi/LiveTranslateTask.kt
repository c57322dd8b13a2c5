/*
 * Debounces live recognised text before translating it. It waits 350 ms and drops stale text. It
 * then translates zh↔fr off the main thread and writes the result only if the live text has not
 * changed in the meantime.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 「实时识别字」后台翻译任务，去抖 350ms；文字已变则丢弃结果。 */
private suspend fun liveTranslateTask(
    text: String,
    liveTextState: MutableState<String>,
    liveTransState: MutableState<String>,
) {
    delay(350)
    if (liveTextState.value != text) return
    val srcCode = if (isZhText(text)) "zh" else "fr"
    val dstCode = if (srcCode == "zh") "fr" else "zh"
    val result = withContext(Dispatchers.IO) { Api.translate(text, srcCode, dstCode) }
    result?.first?.let { translated ->
        if (liveTextState.value == text) {
            liveTransState.value = translated
        }
    }
}

/*
 * Picks the zh/fr direction from the text, translates on Dispatchers.IO, and passes the callback
 * either the translated string or a fixed failure message.
 */
package com.valtanor.zjyi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 提取自 MainActivity：文字翻译场景的后台编排——判断语言、调用翻译、回调结果
class TextTranslateJob(
    private val text: String,
    private val cb: (String) -> Unit
) {
    suspend fun execute() {
        val f = if (isZhText(text)) "zh" else "fr"
        val to = if (f == "zh") "fr" else "zh"
        val r = withContext(Dispatchers.IO) { TextTranslateCall(text, f, to).execute() }
        // The callback runs on the caller's dispatcher once withContext returns.
        cb(r?.first ?: "翻译失败")
    }
}

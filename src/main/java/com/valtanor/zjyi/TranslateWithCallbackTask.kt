/*
 * Translates text into the other language (zh when isZhText fails, fr otherwise) on the IO
 * dispatcher. It always calls cb exactly once.
 */
package com.valtanor.zjyi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 后台翻译文本，把译文（失败时为「翻译失败」）交给回调 */
private suspend fun translateWithCallbackTask(text: String, cb: (String) -> Unit) {
    val srcCode = if (isZhText(text)) "zh" else "fr"
    val dstCode = if (srcCode == "zh") "fr" else "zh"
    val result = withContext(Dispatchers.IO) { Api.translate(text, srcCode, dstCode) }
    cb(result?.first ?: "翻译失败")
}

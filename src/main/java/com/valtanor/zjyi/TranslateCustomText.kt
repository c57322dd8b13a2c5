package com.valtanor.zjyi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把自定义句子（中文）翻译成法文，走公用的 Api.translate。
 */
suspend fun translateCustomText(custom: String): Pair<String, String>? =
    withContext(Dispatchers.IO) { Api.translate(custom, "zh", "fr") }

package com.valtanor.zjyi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 打字翻译：按调用方给定的方向，在 IO 线程上走 Api.translate */
suspend fun translateTypedText(text: String, from: String, to: String): Pair<String, String>? =
    withContext(Dispatchers.IO) { Api.translate(text, from, to) }

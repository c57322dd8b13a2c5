/*
 * Thin suspending wrapper that passes the text and language pair to Api.translate.
 */
package com.valtanor.zjyi

// 提取自 MainActivity：文字翻译，调用 Api.translate
class TextTranslateCall(
    private val text: String,
    private val from: String,
    private val to: String
) {
    suspend fun execute() = Api.translate(text, from, to)
}

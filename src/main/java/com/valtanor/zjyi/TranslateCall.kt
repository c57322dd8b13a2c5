/*
 * Same forwarding wrapper around Api.translate, used here by the live subtitle job.
 */
package com.valtanor.zjyi

// 提取自 MainActivity：调用 Api.translate 完成翻译
class TranslateCall(
    private val text: String,
    private val from: String,
    private val to: String
) {
    suspend fun execute() = Api.translate(text, from, to)
}

/*
 * Runs identifySayFr on the image and, when the French result is non-blank, writes it and its
 * Chinese into replayText and replayZh of every bubble whose imagePath matches. A blank result
 * leaves the list untouched.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import java.io.File

// 提取自 MainActivity：后台识别截图要说的法语，结果写回同一图片的气泡
class TypeBubbleIdentifyJob(
    private val file: File,
    private val ask: String,
    private val typeBubbles: MutableState<List<Bubble>>,
    private val path: String
) {
    suspend fun execute() {
        val (fr, zh) = identifySayFr(file, ask)
        if (fr.isNotBlank()) {
            typeBubbles.value = typeBubbles.value.map {
                if (it.imagePath == path) it.copy(replayText = fr, replayZh = zh) else it
            }
        }
    }
}

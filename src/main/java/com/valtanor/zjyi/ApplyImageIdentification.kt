/*
 * Identification finishes before one map pass rebuilds the list, so every bubble with an equal
 * imagePath gets the same text and zh.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import java.io.File

/** 识别图片后，把结果填进 imagePath 与 path 相同的气泡；结果为空则不改动。 */
suspend fun applyImageIdentification(file: File, ask: String, state: MutableState<List<Bubble>>, path: String?) {
    val (text, zh) = identifySayFr(file, ask)
    if (text.isBlank()) return
    state.value = state.value.map { b ->
        if (b.imagePath == path) b.copy(replayText = text, replayZh = zh) else b
    }
}

package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import java.io.File

/** 识别图片：拿到要说的法文和它的中文后，更新对应图片的气泡；法文为空则不改动 */
suspend fun identifyImageBubble(file: File, ask: String, bubbles: MutableState<List<Bubble>>, path: String) {
    val (fr, zh) = identifySayFr(file, ask)
    // A blank French text leaves every bubble unchanged, even when Chinese came back.
    if (fr.isBlank()) return
    // Every bubble with this imagePath is updated, not just the first.
    bubbles.value = bubbles.value.map {
        if (it.imagePath == path) it.copy(replayText = fr, replayZh = zh) else it
    }
}

package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import java.io.File

/** 识别图片：拿到描述和法文后，更新对应图片的气泡；描述为空则不改动 */
suspend fun identifyImageBubble(file: File, ask: String, bubbles: MutableState<List<Bubble>>, path: String) {
    val (desc, french) = identifySayFr(file, ask)
    // A blank description leaves every bubble unchanged, even when French came back.
    if (desc.isBlank()) return
    // Every bubble with this imagePath is updated, not just the first.
    bubbles.value = bubbles.value.map {
        if (it.imagePath == path) it.copy(replayText = desc, replayLang = french) else it
    }
}

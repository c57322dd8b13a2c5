/*
 * Identifies a photo's content, or reads its text and translates it between French and Chinese,
 * writing results to Compose state on the main thread; any failure, including out of memory,
 * yields null.
 */
package com.valtanor.zjyi

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun photoOcr(
    f: File, mode: String, bmp: MutableState<Bitmap?>,
    askText: MutableState<String>,
    sayFr: MutableState<String?>,
    sayZh: MutableState<String?>,
): String? = try {
    val prepared = preparePhoto(f)
    // The prepared preview is shown before the network call; without preparation the original file
    // is sent.
    if (prepared != null) withContext(Dispatchers.Main) { bmp.value = prepared.second }
    val target = prepared?.first ?: f
    if (mode == "identify") {
        val res = Api.identifyFull(target, askText.value.trim())
        if (res != null) withContext(Dispatchers.Main) {
            sayFr.value = res.second
            sayZh.value = res.third
        }
        res?.first
    } else {
        val text = Api.ocr(target)
        if (text.isNullOrBlank()) null else {
            // 汉字多于其他字母时按中文译成法文，否则按法文译成中文
            val zh = text.count { it.code in 0x4E00..0x9FFF }
            val fr = text.count { it.isLetter() && it.code !in 0x4E00..0x9FFF }
            // For example, "bonjour 你好" gives zh=2 and fr=7, so French is the source; ties also
            // pick French.
            val src = if (zh > fr) "zh" else "fr"
            val dst = if (src == "zh") "fr" else "zh"
            val r = Api.translate(text, src, dst)
            if (r == null) text else r.first + (if (r.second.isNotBlank()) "\n💡 ${r.second}" else "")
        }
    }
} catch (e: OutOfMemoryError) { null } catch (e: Exception) {
    null
}

/*
 * Holds the helpers behind the translator screen: a local history store, calls to OCR, image
 * identification, translation and speech, photo downscaling, voice sharing through FileProvider,
 * and the bubble, icon and wave composables. The network helpers catch their own exceptions and
 * return empty strings or null, so callers only need to check the result. Dictation runs on its
 * own VoiceEngine. startDictation sets up the callbacks that write into the text field and then
 * starts the engine. stopDictation stops the engine and clears the flag those callbacks check.
 */
package com.valtanor.zjyi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

/** 翻译历史，存在本机（prefs "zjyi_history"）。text 原文，translation 译文，time 时间（毫秒），存为 s、r、t。 */
object HistoryStore {
    data class Item(val text: String, val translation: String, val time: Long)

    private fun prefs(c: Context) = c.getSharedPreferences("zjyi_history", Context.MODE_PRIVATE)

    // Reads the whole stored array, appends one entry and writes it all back. Nothing in this
    // object removes entries, so the array only grows.
    fun save(context: Context, s: String, r: String, zh: Boolean) {
        val a = JSONArray(prefs(context).getString("items", "[]"))
        a.put(JSONObject().put("s", s).put("r", r).put("t", System.currentTimeMillis()).put("zh", zh))
        prefs(context).edit().putString("items", a.toString()).apply()
    }

    /** 新的在前。 */
    fun list(context: Context): List<Item> {
        val a = JSONArray(prefs(context).getString("items", "[]"))
        // A field missing from an entry reads as an empty string or time 0, and time 0 sorts that
        // entry last.
        return (0 until a.length()).map { a.getJSONObject(it) }
            .map { Item(it.optString("s"), it.optString("r"), it.optLong("t")) }.sortedByDescending { it.time }
    }
}

/** 识图：要说的法语和它的中文，失败为两个空串。 */
suspend fun identifySayFr(file: File, ask: String): Pair<String, String> = withContext(Dispatchers.IO) {
    // Only the second and third parts of the result are used. An exception or a null result gives
    // ("", "").
    val r = try { Api.identifyFull(file, ask) } catch (e: Exception) { null }
    (r?.second ?: "") to (r?.third ?: "")
}

/** 截图识字并翻译：原文、语言、译文和注释（翻译失败为 null）；没认出文字为 null。 */
suspend fun ocrTranslateFile(file: File, ask: String): Triple<String, String, Pair<String, String>?>? =
    withContext(Dispatchers.IO) {
        // The text is trimmed first, so an OCR result made only of whitespace counts as no text.
        val text = try { Api.ocr(file, ask) } catch (e: Exception) { null }?.trim()
        if (text.isNullOrEmpty()) null else {
            // Direction follows isZhText: text judged Chinese is translated to French, and
            // anything else is treated as French and translated to Chinese.
            val lang = if (isZhText(text)) "zh" else "fr"
            Triple(text, lang, Api.translate(text, lang, if (lang == "zh") "fr" else "zh"))
        }
    }

/** 把粘贴/选中的图片复制到缓存目录。 */
suspend fun copyPastedImage(context: Context, uri: Uri): File? = withContext(Dispatchers.IO) {
    try {
        val f = File(context.cacheDir, "paste_${System.currentTimeMillis()}.png")
        val ok = context.contentResolver.openInputStream(uri)?.use { i -> f.outputStream().use { i.copyTo(it) } }
        // ok is null when the resolver gives no stream. An empty copy also counts as a failure,
        // and any IO error gives null.
        if (ok == null || f.length() == 0L) null else f
    } catch (e: Exception) { null }
}

/** 照片缩到长边 1600 以内（大图另存为 JPEG），返回要上传的文件和预览图。 */
fun preparePhoto(f: File): Pair<File, Bitmap>? {
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(f.absolutePath, o)
    // The bounds-only decode reads the sizes without pixels. A size of zero or less means the file
    // is not a readable image.
    if (o.outWidth <= 0 || o.outHeight <= 0) return null
    var s = 1
    // Doubles the sample size until the long side fits within 1600. For a 4000×3000 photo, s goes
    // 1→2→4 and the decode comes out at about 1000×750.
    while (maxOf(o.outWidth, o.outHeight) / s > 1600) s *= 2
    val bmp = BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = s }) ?: return null
    // A photo already within 1600 on its long side is uploaded as the original file, untouched.
    if (s == 1) return f to bmp
    val out = File(f.parentFile, "photo_${System.currentTimeMillis()}.jpg")
    // The downscaled bitmap is written as JPEG at quality 90 beside the original, which stays on
    // disk.
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return out to bmp
}

/** 转发语音：朗读音频存进缓存，经 FileProvider 分享。 */
fun shareVoice(context: Context, text: String, lang: String) {
    CoroutineScope(Dispatchers.IO).launch {
        val bytes = try { Api.tts(text, lang) } catch (e: Exception) { null }
        withContext(Dispatchers.Main) {
            if (bytes == null || bytes.isEmpty()) { context.toast("语音生成失败"); return@withContext }
            val f = File(context.cacheDir, "voice_${System.currentTimeMillis()}.wav").apply { writeBytes(bytes) }
            // The authority is packageName + ".fileprovider". FLAG_GRANT_READ_URI_PERMISSION lets
            // the app chosen in the chooser read the cached file through this uri.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
            val send = Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(send, "转发语音"))
        }
    }
}

/** 一个气泡：中文一方靠右，法语一方靠左；点气泡朗读译文。 */
@Composable
fun BubbleView(b: Bubble, tts: TtsPlayer, speak: (Bubble, View, TtsPlayer) -> Unit, shareVoice: (Activity, String) -> Unit) {
    val view = LocalView.current
    val context = LocalContext.current
    // A roleClient bubble sits at the end of the row and uses the primary container color; the
    // other side sits at the start.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = if (b.roleClient) Arrangement.End else Arrangement.Start) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (b.roleClient) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 300.dp).clickable(enabled = !b.streaming) { speak(b, view, tts) },
        ) {
            Column(Modifier.padding(10.dp)) {
                Text(b.text, fontSize = 15.sp)
                if (b.streaming) Text("…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (b.translation.isNotEmpty()) Text(b.translation, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (b.note.isNotBlank()) Text("💡 ${b.note}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (b.replayText.isNotBlank()) Text("🗣 ${b.replayText}  ${b.replayZh}", fontSize = 13.sp)
                if (!b.streaming && b.translation.isNotEmpty()) Row {
                    // The status follows the player. When its currentTag equals this translation
                    // it shows paused or playing; otherwise it shows only the speaker icon.
                    Text(if (tts.currentTag == b.translation) (if (tts.paused) "⏸ 已暂停" else "🔊 朗读中") else "🔊",
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("转发语音", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 10.dp).clickable { shareVoice(context as Activity, b.translation) })
                }
            }
        }
    }
}

/** 发送按钮里的箭头。 */
@Composable
fun CollapseChevronContent(up: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(if (up) "↑" else "↓", color = MaterialTheme.colorScheme.background, fontSize = 20.sp)
    }
}

/** 聆听时的波形条。 */
@Composable
fun WaveBars() {
    Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically) {
        // Five fixed heights give a static, symmetric wave; nothing here animates.
        listOf(8, 16, 24, 16, 8).forEach {
            Box(Modifier.padding(horizontal = 2.dp).width(4.dp).height(it.dp)
                .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(2.dp)))
        }
    }
}

/**
 * dictating is read inside invoke, so the icon follows the state without a new instance being
 * built.
 */
class DictatingIconContent(private val dictating: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(if (dictating.value) "■" else "🎤", fontSize = 18.sp) }
    }
}

/**
 * Takes a plain Boolean, so the icon changes only when a new instance is built with the new value.
 */
class MuteIconContent(private val muted: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(if (muted) "🔇" else "🔈", fontSize = 18.sp) }
    }
}

/** 听写：另一个 VoiceEngine，字幕接在开始时的文字（dictBase）后面。 */
fun startDictation(dictBase: Array<String>, context: Context, engine: VoiceEngine,
                   text: MutableState<String>, dictating: MutableState<Boolean>) {
    val main = Handler(Looper.getMainLooper())
    // dictBase[0] holds the committed text: the field's content at start plus every final segment
    // since.
    dictBase[0] = text.value
    // A partial is shown as base plus partial without being committed. For example, base "我要" and
    // partial "两个" show "我要两个". The dictating check drops any callback that arrives after stop.
    engine.onPartial = { t, _ -> main.post { if (dictating.value) text.value = dictBase[0] + t } }
    // A final is appended to the base, so later partials build on it. With base "我要", the final
    // "两个苹果" makes the base "我要两个苹果".
    engine.onFinal = { t, _, _, _, _ -> main.post { if (dictating.value) { dictBase[0] += t; text.value = dictBase[0] } } }
    engine.onError = { m -> main.post { context.toast(m) } }
    engine.onDisconnected = { main.post { stopDictation(engine, dictating) } }
    // The flag is set before start so that the dictating checks do not discard the first posted
    // callback.
    dictating.value = true
    engine.start()
}

fun stopDictation(engine: VoiceEngine, dictating: MutableState<Boolean>) {
    // The engine is stopped first. Any callback already posted then finds dictating false and
    // changes nothing.
    engine.stop()
    dictating.value = false
}

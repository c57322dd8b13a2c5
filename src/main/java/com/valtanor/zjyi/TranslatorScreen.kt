/*
 * Builds the translator page: a header with four panel switches, the mall strip, the active panel,
 * a live caption while listening and the input card. Two VoiceEngines are kept. engine drives the
 * spoken conversation and its caption, and dictEngine only fills the text field. engine's
 * callbacks are set once in a DisposableEffect, each posts to the main looper before touching
 * state, and disposal stops both engines and the player. Sending text, pasting an image or saying
 * a phrase switches back to the chat panel and launches the matching job on the composition scope.
 */
package com.valtanor.zjyi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The starting contents of the chat: one bubble for each side, both marked demo.
 */
private val demoBubbles = listOf(
    Bubble(true, "你好", "Bonjour", "nǐ hǎo", demo = true),
    Bubble(false, "Merci", "谢谢", "xiè xie", demo = true),
)

/** 常用语。 */
private val scenes = listOf(
    Scene("打招呼", listOf("你好" to "Bonjour", "谢谢" to "Merci", "再见" to "Au revoir")),
    Scene("买东西", listOf("多少钱？" to "Combien ça coûte ?", "太贵了" to "C'est trop cher", "我要这个" to "Je veux celui-ci")),
)

/**
 * Picks the speech or share language from the text itself: Chinese when isZhText says so, French
 * otherwise.
 */
private fun langOf(s: String) = if (isZhText(s)) "zh" else "fr"

/** 翻译页：对话气泡、实时字幕、输入卡片；历史、常用语、拍照；顶部商城条。 */
@Composable
fun TranslatorScreen(onOpenShop: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The conversation engine. dictEngine below is a separate instance, so dictation never feeds
    // the live caption.
    val engine = remember { VoiceEngine() }
    val dictEngine = remember { VoiceEngine() }
    val tts = remember { TtsPlayer(context) }
    val bubbles = remember { mutableStateOf(demoBubbles) }
    val text = remember { mutableStateOf("") }
    val pendingUri = remember { mutableStateOf<Uri?>(null) }
    val dictating = remember { mutableStateOf(false) }
    // A one-element array rather than state, so startDictation can update the committed text
    // without causing recomposition.
    val dictBase = remember { arrayOf("") }
    val liveText = remember { mutableStateOf("") }
    val liveTrans = remember { mutableStateOf("") }
    var listening by remember { mutableStateOf(false) }
    var muted by remember { mutableStateOf(false) }
    // heard turns true on a sound event. It is reset at each start and each final, and it switches
    // the hint from 请说话 to 听到声音.
    var heard by remember { mutableStateOf(false) }
    var panel by remember { mutableStateOf("chat") }
    // Each engine callback below posts through this handler, so state writes happen on the main
    // looper.
    val main = remember { Handler(Looper.getMainLooper()) }
    // Starting always unmutes and clears heard, so a new session does not keep the previous mute.
    val startMic = { muted = false; engine.muted = false; heard = false; engine.start(); listening = true }
    // A denied permission does nothing; a granted one starts listening at once.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) startMic() }
    val dictPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) startDictation(dictBase, context, dictEngine, text, dictating)
    }
    DisposableEffect(Unit) {
        // A partial equal to the current caption is ignored. A new one replaces the caption and
        // launches a live translation for it.
        engine.onPartial = { t, _ ->
            main.post { if (liveText.value != t) { liveText.value = t; scope.launch { LiveTranslateJob(t, liveText, liveTrans).execute() } } }
        }
        // A translation is applied only if its source still matches the caption, so late results
        // for older partials are dropped.
        engine.onTranslationPartial = { t, tr, _ -> main.post { if (liveText.value == t) liveTrans.value = tr } }
        engine.onFinal = { t, _, _, _, _ ->
            main.post {
                // A final clears the caption and the hint before the spoken text goes on to
                // addSpokenTranslation.
                liveText.value = ""; liveTrans.value = ""; heard = false
                scope.launch { addSpokenTranslation(t, context, bubbles, engine, tts) }
            }
        }
        engine.onSound = { main.post { heard = true } }
        engine.onError = { m -> main.post { context.toast(m) } }
        // On disconnect the engine is stopped and listening cleared, so the mic button shows idle
        // again.
        engine.onDisconnected = { main.post { engine.stop(); listening = false; context.toast("连接断开了") } }
        // Leaving the screen stops both engines and any playback.
        onDispose { engine.stop(); dictEngine.stop(); tts.stop() }
    }
    // speakFr, used by the phrase and photo panels, always speaks as French.
    val speakFr = { fr: String -> speak(engine, tts, fr, "fr") }
    val shareText = { t: String, lang: String -> shareVoice(context, t, lang) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("中法翻译", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            listOf("chat" to "对话", "history" to "历史", "phrases" to "常用语", "photo" to "拍照").forEach { (k, label) ->
                Text(label, fontSize = 13.sp, modifier = Modifier.clickable { panel = k }.padding(8.dp),
                    color = if (panel == k) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        ShopStrip(onOpenShop)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // History rows ignore the source text and speak or share the translation in the
            // language langOf finds in it. Saying a phrase switches to chat before the job that
            // adds its Chinese bubble starts.
            when (panel) {
                "history" -> HistoryPanel(context, { _, r -> speak(engine, tts, r, langOf(r)) }, { _, r -> shareText(r, langOf(r)) })
                "phrases" -> PhrasesPanel(speakFr, shareText) { s ->
                    panel = "chat"; scope.launch { addChineseBubble(s, bubbles, engine, tts) }
                }
                "photo" -> PhotoPanel(context, speakFr)
                else -> {
                    val list = bubbles.value
                    val state = rememberLazyListState()
                    // Keyed on size, so each added bubble scrolls to the last item; changes inside
                    // an existing bubble do not scroll.
                    LaunchedEffect(list.size) { if (list.isNotEmpty()) state.scrollToItem(list.size - 1) }
                    // Client-side bubbles are spoken in French and the other side in Chinese.
                    val item = BubbleItemContent(list, tts,
                        { b, _, t -> speak(engine, t, b.translation, if (b.roleClient) "fr" else "zh") },
                        { a, s -> shareVoice(a, s, langOf(s)) })
                    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), state = state) {
                        items(list.size) { item(this, it) }
                    }
                }
            }
        }
        // While there is caption text, this shows the source and its live translation. Otherwise,
        // while listening, it shows a hint that changes once sound is heard.
        if (listening && liveText.value.isNotEmpty()) Column(Modifier.padding(horizontal = 16.dp)) {
            Text(liveText.value, fontSize = 15.sp)
            if (liveTrans.value.isNotEmpty()) Text(liveTrans.value, fontSize = 14.sp, color = MaterialTheme.colorScheme.primary)
        } else if (listening) Text(if (heard) "听到声音…" else "请说话…", fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The trailing () invokes what InputCardContent returns and draws the card in place. The
        // mic toggle stops listening and clears the caption when active. Otherwise it starts
        // directly if RECORD_AUDIO is granted, or asks for the permission first.
        InputCardContent(listening, pendingUri, context, text, dictEngine, dictBase, dictPerm,
            onPasteImage = { u, ask -> panel = "chat"; scope.launch { ScreenshotPasteJob(context, u, ask, scope, bubbles, engine, tts).execute() } },
            onSendText = { s -> panel = "chat"; scope.launch { addTypedTranslation(s, context, bubbles, engine, tts) } },
            muted = muted,
            onMuteToggle = { muted = !muted; engine.muted = muted },
            onMicToggle = {
                if (listening) { engine.stop(); listening = false; liveText.value = ""; liveTrans.value = "" }
                else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED) startMic()
                else micPerm.launch(Manifest.permission.RECORD_AUDIO)
            },
            dictating = dictating)()
    }
}

/** 商城条：商品图、名字、价格，点了进商城。 */
@Composable
private fun ShopStrip(onOpenShop: () -> Unit) {
    // Loaded once on IO while the strip stays composed. Any failure leaves the strip showing only
    // the 商城 link.
    val products by produceState(emptyList<Product>()) {
        value = try { withContext(Dispatchers.IO) { mallStripAll() } } catch (e: Exception) { emptyList() }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("商城 ›", fontSize = 13.sp, modifier = Modifier.clickable { onOpenShop() }.padding(8.dp))
        LazyRow(Modifier.weight(1f)) {
            items(products.size) { i ->
                val p = products[i]
                // Each product's image loads on its own, keyed on the product, and the row shows
                // without an image until it arrives.
                val bmp by produceState<Bitmap?>(null, p) { value = withContext(Dispatchers.IO) { loadProductImage(p) } }
                Row(Modifier.clickable { onOpenShop() }.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    bmp?.let { Image(it.asImageBitmap(), p.name, Modifier.size(28.dp)) }
                    Column(Modifier.padding(start = 4.dp)) {
                        Text(p.name, fontSize = 12.sp)
                        Text(fmtGnf(p.price), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/** 历史：按天分组（今天/昨天），朗读、转发、复制。 */
@Composable
private fun HistoryPanel(context: Context, speak: (String, String) -> Unit, shareVoice: (String, String) -> Unit) {
    // Read once while the panel stays composed. Switching to another panel and back reads the
    // store again.
    val items = remember { HistoryStore.list(context) }
    if (items.isEmpty()) { Text("还没有翻译记录", Modifier.padding(16.dp)); return }
    val fmtDay = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val fmtTime = SimpleDateFormat("HH:mm", Locale.getDefault())
    val now = System.currentTimeMillis()
    val today = fmtDay.format(Date(now))
    // Yesterday is taken as exactly 24 hours before now and formatted as a date string, to compare
    // with each entry's day.
    val yesterday = fmtDay.format(Date(now - 86_400_000L))
    val content = ItemContent(items, fmtDay, today, yesterday, speak, shareVoice, context, fmtTime)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        // Rows are keyed by time and text joined with a slash, and the selector passed for content
        // type returns null.
        items(items.size, key = ItemKeyLambda({ "${it.time}/${it.text}" }, items), contentType = ItemContentTypeLambda({ null }, items)) {
            content.invoke(this, it)
        }
    }
}

/** 常用语（点读、转发）和自己写的一句中文。 */
@Composable
private fun PhrasesPanel(speakFr: (String) -> Unit, shareVoice: (String, String) -> Unit, onSay: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var custom by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        item {
            TextField(custom, { custom = it }, Modifier.fillMaxWidth(), placeholder = { Text("自己写一句中文") })
            Row {
                // The result reaches preview through the callback; the chat is not touched here.
                Text("翻译", Modifier.clickable { scope.launch { TextTranslateJob(custom) { preview = it }.execute() } }.padding(8.dp))
                // Hands the text to onSay, which in TranslatorScreen switches to chat and adds a
                // Chinese bubble.
                Text("说给 Ta 听", Modifier.clickable { onSay(custom) }.padding(8.dp))
            }
            if (preview.isNotEmpty()) Text(preview, color = MaterialTheme.colorScheme.primary)
        }
        scenes.forEach { sc ->
            item { Text(sc.title, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp)) }
            items(sc.list.size) { i ->
                val (zh, fr) = sc.list[i]
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { Text(zh); Text(fr, fontSize = 13.sp) }
                    // Both buttons act on the French side of the phrase.
                    Text("🔊", Modifier.clickable(onClick = phraseSpeakAction(speakFr, fr)).padding(8.dp))
                    Text("转发", Modifier.clickable(onClick = phraseShareAction(shareVoice, fr)).padding(8.dp))
                }
            }
        }
    }
}

/** 拍照：拍一张或选一张照片，识字翻译或识图。 */
@Composable
private fun PhotoPanel(context: Context, speakFr: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val bmp = remember { mutableStateOf<Bitmap?>(null) }
    val ask = remember { mutableStateOf("") }
    val sayFr = remember { mutableStateOf<String?>(null) }
    val sayZh = remember { mutableStateOf<String?>(null) }
    var mode by remember { mutableStateOf("ocr") }
    var result by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Each run first clears the previous result and spoken lines, then copies the image into the
    // cache. A null from the copy or from photoOcr shows the retry text.
    val recognize = { u: Uri ->
        scope.launch {
            busy = true; result = null; sayFr.value = null; sayZh.value = null
            val f = copyPastedImage(context, u)
            result = (if (f == null) null else withContext(Dispatchers.IO) { photoOcr(f, mode, bmp, ask, sayFr, sayZh) })
                ?: "没认出来，换一张试试"
            busy = false
        }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u -> if (u != null) recognize(u) }
    // A fixed cache file for camera shots, overwritten by each new picture.
    val shot = remember { File(context.cacheDir, "photo_shot.jpg") }
    // The camera writes through a FileProvider uri. Once it reports success, the same file is read
    // back through a file uri.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok) recognize(Uri.fromFile(shot)) }
    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Row {
            listOf("ocr" to "识字翻译", "identify" to "识图").forEach { (k, label) ->
                Text(label, Modifier.clickable { mode = k }.padding(8.dp),
                    color = if (mode == k) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.weight(1f))
            Text("📷 拍一张", Modifier.clickable {
                take.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", shot))
            }.padding(8.dp))
            Text("🖼 选照片", Modifier.clickable { pick.launch("image/*") }.padding(8.dp))
        }
        // Only identify mode shows the question field, and its text stays in ask when switching
        // back to ocr.
        if (mode == "identify") TextField(ask.value, { ask.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("想问什么（可不填）") })
        bmp.value?.let { Image(it.asImageBitmap(), "照片", Modifier.height(120.dp)) }
        if (busy) Text("识别中…")
        result?.let { Text(it) }
        // The speak line appears only for a non-blank French result, and tapping it speaks through
        // speakFr.
        sayFr.value?.takeIf { it.isNotBlank() }?.let { fr ->
            Text("🔊 $fr", Modifier.clickable { speakFr(fr) }.padding(vertical = 6.dp))
            Text(sayZh.value ?: "", fontSize = 13.sp)
        }
    }
}

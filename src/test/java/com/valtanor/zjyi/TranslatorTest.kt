/*
 * Tests the translator screen end to end against the stub server: typed, pasted, photographed and
 * picked input, history, playback and sharing of speech, phrases, the shop strip, and live voice
 * through Robolectric's AudioRecord shadow. Mic feeds that shadow a scripted signal of tone or
 * silence at a paced rate. The stub records each voice session's frame counts, and the voice tests
 * read them under the store's lock while the server thread writes them. The local waitFor moves
 * Compose's clock and the main looper along with real time, so timed UI effects and network
 * replies both progress while a condition is polled. After each test, the audio source, the open
 * voice sockets and FileProvider's static root cache are reset so that nothing carries over.
 */
package com.valtanor.zjyi

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import com.valtanor.zjyi.stub.StubServer
import com.valtanor.zjyi.stub.voiceSockets
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

/** Mic input: (frames, Hz) steps of 100 ms frames, 0 Hz = silence; silence after the script. */
class Mic(@Volatile var msPerFrame: Long, private vararg val script: Pair<Int, Int>) : ShadowAudioRecord.AudioRecordSource {
    /**
     * Counts the frames handed out so far; it is volatile because the recording thread advances it
     * while a test polls it.
     */
    @Volatile var frame = 0
    override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
        // The sleep paces reads in real time, and msPerFrame can be changed mid-run to hold the
        // reader inside read().
        Thread.sleep(msPerFrame)
        var i = frame
        // Finds the frame's step by subtracting each step's length until the index falls inside
        // one, and past the script the tone is 0 Hz. With 5 to 0, 250 to 440, frame 3 is silent,
        // frame 5 is the first at 440 Hz and frame 255 is silent again.
        val hz = script.firstOrNull { (n, _) -> (i < n).also { if (!it) i -= n } }?.second ?: 0
        // Writes a sine of amplitude 8000, taking 16 000 samples per second. The sample index
        // keeps counting across frames, so the tone has no phase jump between reads, and 0 Hz
        // gives all zeros.
        for (k in 0 until size) a[off + k] = (8000 * Math.sin(2 * Math.PI * hz * (frame * size + k) / 16000)).toInt().toShort()
        frame++
        return size
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class TranslatorTest {
    private val stub = StubServer().start()
    @get:Rule(order = 0) val settle = Settle()
    @get:Rule(order = 1) val compose = appRule()
    private val act get() = compose.activity

    @After fun stop() {
        // Clears the Mic source and the stub's list of open voice sockets so that neither carries
        // into the next test.
        ShadowAudioRecord.clearSource(); voiceSockets.clear()
        // FileProvider keeps each authority's roots in a static cache; every test has a new cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Like waitFor, but the main looper's and the composition's clocks move on with real time. */
    private fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advancing the composition clock lets delays and animations in composition run, while
            // idling the looper and sleeping for real let network work and its callbacks land.
            compose.mainClock.advanceTimeBy(30)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30)); Thread.sleep(30)
        }
    }
    /**
     * Waits for idle first so that the count reflects the latest recomposition.
     */
    private fun count(t: String): Int { compose.waitForIdle(); return compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().size }
    private fun has(t: String) = count(t) > 0
    private fun click(t: String) = compose.onNodeWithText(t).performClick()
    private fun ttsCalls(): Int = stub.paths.count { it == "/api/tts" }
    /**
     * Types into the one text field, then taps the send arrow.
     */
    private fun send(s: String) { compose.onNode(hasSetTextAction()).performTextInput(s); click("↑") }
    /**
     * Reads under the store's lock because the stub writes sessions from its own thread, and
     * toList() returns a snapshot list.
     */
    private fun sessions() = synchronized(stub.store) { stub.store.table("voice_sessions").toList() }
    private fun frames(i: Int = 0) = synchronized(stub.store) { sessions()[i].optInt("frames") }
    private fun micOn(mic: Mic) {
        ShadowAudioRecord.setSource(mic)
        // The permission is granted before the tap, so listening starts without a permission
        // request.
        shadowOf(act.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("和 Ta 说")
    }
    private fun png(text: String): File {
        // Headless mode lets AWT draw without a display.
        System.setProperty("java.awt.headless", "true")
        val img = java.awt.image.BufferedImage(640, 160, java.awt.image.BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = java.awt.Color.WHITE; fillRect(0, 0, 640, 160); color = java.awt.Color.BLACK
            font = java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 64); drawString(text, 30, 105); dispose()
        }
        // nanoTime keeps the file names distinct within the cache dir.
        return File(act.cacheDir, "shot_${System.nanoTime()}.png").also { javax.imageio.ImageIO.write(img, "png", it) }
    }

    @Test fun rulesIsZhTextAndDirection() {
        // Any Chinese character makes a text count as Chinese, even among French words.
        assertTrue(isZhText("今天天气很好")); assertTrue(isZhText("ça 好")); assertFalse(isZhText("Bonjour !"))
    }

    @Test fun typedChineseAndFrenchBecomeBubblesSavedAndSpoken() {
        send("今天天气很好")
        waitFor { has("Il fait beau aujourd'hui") }
        send("Combien ça coûte ?")
        waitFor { has("多少钱？") }
        val zh = compose.onNodeWithText("今天天气很好").fetchSemanticsNode().boundsInRoot
        val fr = compose.onNodeWithText("Combien ça coûte ?").fetchSemanticsNode().boundsInRoot
        // Chinese bubbles sit to the right of French ones.
        assertTrue(zh.left > fr.left && zh.right > fr.right)   // Chinese right, French left
        assertTrue(has("Merci"))                                // typed input keeps the demo bubbles
        // History lists the newest entry first and keeps both sentences.
        assertEquals(listOf("Combien ça coûte ?", "今天天气很好"), HistoryStore.list(act).map { it.text })
        // Each translation is also spoken, with one TTS call apiece.
        waitFor { ttsCalls() >= 2 }
    }

    @Test fun failedTranslationShowsThePlaceholderAndIsNotSaved() {
        send("Le chat dort sur le toit")
        waitFor { has("（翻译失败）") }
        // A failed translation is neither saved nor spoken.
        assertTrue(HistoryStore.list(act).isEmpty())
        assertEquals(0, ttsCalls())
    }

    @Test fun pastedScreenshotIsReadTranslatedAndIdentified() {
        val f = png("Bienvenue")
        (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
            ClipData(ClipDescription("shot", arrayOf("image/png")), ClipData.Item(Uri.fromFile(f))))
        // Pasting an image URI puts the picture into the field instead of text.
        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.PasteText)
        waitFor { has("图片已放入输入框") }
        click("↑")
        waitFor(30_000) { has("正在识别截图") || has("欢迎光临") }   // the placeholder, unless OCR was quicker
        waitFor(30_000) { has("欢迎光临") }
        assertFalse(has("正在识别截图"))                        // placeholder replaced
        waitFor(30_000) { has("🗣 Bienvenue") }                 // background identify wrote back
        // Only the recognised text is saved, and only once.
        assertEquals("Bienvenue", HistoryStore.list(act).single().text)
    }

    @Test fun photoOcrAndIdentify() {
        val f = png("Merci")
        click("拍照")
        click("📷 拍一张")                                       // the camera writes the picture to the given file
        val cam = shadowOf(act).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.action)
        // Fills the file the app hands to the camera, then the next line returns RESULT_OK with an
        // empty intent.
        f.copyTo(File(act.cacheDir, "photo_shot.jpg"), true)
        shadowOf(act).receiveResult(cam.intent, Activity.RESULT_OK, Intent())
        waitFor(30_000) { has("谢谢\n💡 xiè xie") }
        click("识图"); click("🖼 选照片")
        val req = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        // The gallery path returns the picked file's URI in the result data.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitFor(30_000) { has("🔊 Merci") }
        assertTrue(has("图中的文字：Merci"))
    }

    @Test fun historyGroupsByDaySpeaksAndCopies() {
        // Twenty rows are built: two from today, one from yesterday, one from three days back,
        // then one for each of days 4 to 19, with days counted in whole steps of 86 400 000 ms
        // from now.
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        val daysAgo = { n: Long -> SimpleDateFormat("yyyy-MM-dd").format(Date(now - n * day)) }
        val a = JSONArray()
        listOf(Triple("你好", "Bonjour", now), Triple("谢谢", "Merci", now - 1000), Triple("再见", "Au revoir", now - day),
            Triple("太贵了", "C'est trop cher", now - 3 * day)).plus((4..19).map { Triple("第${it}句", "Phrase $it", now - it * day) }).forEach { (s, r, t) -> a.put(JSONObject().put("s", s).put("r", r).put("t", t)) }
        // Written straight into the history preferences before the tab opens, using the fields s,
        // r and t.
        act.getSharedPreferences("zjyi_history", Context.MODE_PRIVATE).edit().putString("items", a.toString()).commit()
        click("历史")
        // Two rows from today still give only one 今天 header.
        assertEquals(1, count("今天")); assertEquals(1, count("昨天"))
        assertTrue(has(daysAgo(3)))
        compose.onAllNodesWithText("🔊 朗读")[0].performClick()
        waitFor { ttsCalls() == 1 }
        // Rows run newest first (你好, 谢谢, 再见), so the third copy button copies Au revoir.
        compose.onAllNodesWithText("复制")[2].performClick()
        assertEquals("Au revoir", (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // longer than the screen: down to the oldest row and back up, each day's header once, above its first row
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        repeat(8) { list.performTouchInput { swipeUp() } }
        // After scrolling down, the oldest day's header appears exactly once.
        assertEquals(1, count(daysAgo(19)))
        repeat(8) { list.performTouchInput { swipeDown() } }
        assertEquals(1, count("今天")); assertEquals(1, count("昨天"))
        val top = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        // The header is drawn above its day's first row.
        assertTrue(top("今天") < top("你好"))
    }

    @Test fun bubblePlaybackPausesAndSharesTheVoice() {
        // A 600 000 ms duration keeps playback running for the whole test, and the listener
        // captures the player the app creates.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        var mp: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> mp = p }
        click("Bonjour")
        waitFor { mp?.isPlaying == true && has("🔊 朗读中") }
        // A second tap on the same bubble pauses it.
        click("Bonjour")
        assertTrue(has("⏸ 已暂停"))
        compose.onAllNodesWithText("转发语音")[0].performClick()
        waitFor { shadowOf(act).peekNextStartedActivity() != null }
        val chooser = shadowOf(act).nextStartedActivity
        // The share is wrapped in a chooser, and the real intent is its EXTRA_INTENT.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(uri.toString().startsWith("content://com.valtanor.zjyi.fileprovider/cache/voice_"))
        // The shared file begins with a RIFF header.
        assertEquals("RIFF", File(act.cacheDir, uri.lastPathSegment!!).readBytes().copyOf(4).decodeToString())
    }

    @Test fun leavingDuringATtsFetchPlaysNothing() {
        var mp: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> mp = p }
        val answers = StubServer.server.dispatcher
        val asked = CountDownLatch(1); val answer = CountDownLatch(1)
        // Holds back the /api/tts reply until the test has left for the shop, and passes every
        // other path through to the stub's own dispatcher.
        StubServer.server.dispatcher = object : Dispatcher() {        // the audio comes once the translator has closed
            override fun dispatch(request: RecordedRequest): MockResponse {
                // asked tells the test that the request arrived, and answer releases it.
                if (request.path == "/api/tts") { asked.countDown(); answer.await() }
                return answers.dispatch(request)
            }
        }
        try {
            click("Bonjour"); assertTrue(asked.await(10, TimeUnit.SECONDS))
            compose.onNodeWithText("商城", substring = true).performClick(); compose.waitForIdle()
        } finally { answer.countDown(); StubServer.server.dispatcher = answers }
        // Once the call has finished, the extra 300 ms gives any playback time to start, and the
        // assertion below shows no player was created.
        waitFor { ttsCalls() == 1 && Api.client.dispatcher.runningCallsCount() == 0 }
        Thread.sleep(300)
        assertNull(mp)
    }

    @Test fun phrasesSpeakShareAndACustomSentence() {
        click("常用语")
        // The first 🔊 and the second 转发 each fetch speech.
        compose.onAllNodesWithText("🔊")[0].performClick()
        waitFor { ttsCalls() == 1 }
        compose.onAllNodesWithText("转发")[1].performClick()
        waitFor { shadowOf(act).peekNextStartedActivity() != null }
        compose.onNode(hasSetTextAction() and hasText("自己写一句中文")).performTextInput("今天天气很好")
        click("翻译")
        waitFor { has("Il fait beau aujourd'hui") }
        click("说给 Ta 听")
        waitFor { ttsCalls() == 3 && has("Il fait beau aujourd'hui") } // 🔊, 转发, then the custom sentence
        assertFalse(has("Merci"))                               // the custom sentence drops the demo bubbles
    }

    @Test fun shopStripListsProductsAndOpensTheShop() {
        waitFor { has("洗衣粉") }
        // The strip shows the product's price as well as its name.
        assertTrue(has("45 000 GNF"))
        click("洗衣粉")
        // Tapping a product opens the shop, as its back link to the translator shows.
        compose.onNodeWithText("‹ 翻译").assertExists()
    }

    @Test fun voiceConversationLiveCaptionThenSpokenBubble() {
        // Five silent frames, then 250 frames at 440 Hz, with each read taking 20 ms.
        val mic = Mic(20, 5 to 0, 250 to 440)
        micOn(mic)                                              // 440 Hz: the stand-in hears 太贵了
        assertTrue(has("聆听中 · 点停止"))
        waitFor { has("太贵了") && has("C'est trop cher") }     // live caption and its translation
        assertTrue(has("Merci"))                                // no final yet: the demo bubbles are still there
        waitFor { !has("Merci") }                               // the spoken result replaces the demo bubbles
        waitFor { has("💡 tài guì le") }
        waitFor { ttsCalls() == 1 }
        // The session's config records conversation mode.
        assertEquals("convo", sessions()[0].getJSONObject("config").getString("mode"))
    }

    @Test fun muteStopsUploadsAndStopEndsTheSession() {
        // A tone far longer than the test keeps frames flowing until listening is stopped.
        micOn(Mic(20, 100_000 to 300))
        waitFor { sessions().isNotEmpty() && frames() > 5 }
        // The 300 ms wait lets frames already in flight land; after that, the count must hold
        // still across 500 ms while muted.
        click("🔈"); Thread.sleep(300)
        val n = frames(); Thread.sleep(500)
        assertEquals(n, frames())
        // Unmuting resumes uploads.
        click("🔇")
        waitFor { frames() > n }
        click("聆听中 · 点停止")
        assertTrue(has("和 Ta 说"))
        // Stopping closes the socket, and the stub then drops it from voiceSockets.
        waitFor { voiceSockets.isEmpty() }
    }

    @Test fun droppedSocketReconnects() {
        micOn(Mic(20, 100_000 to 300))
        waitFor { voiceSockets.isNotEmpty() }
        // drop makes the stub cut this socket, and the engine then opens a second session and
        // sends its config again.
        voiceSockets.first().drop = true
        waitFor { sessions().size == 2 && voiceSockets.isNotEmpty() && sessions()[1].has("config") } // a new session, configured again
    }

    @Test fun stopAndStartWhileReconnectingLeaveOneSocketAndOneMicThread() {
        val mic = Mic(20, 100_000 to 300)
        micOn(mic)
        waitFor { voiceSockets.isNotEmpty() }
        voiceSockets.first().drop = true
        waitFor { voiceSockets.isEmpty() }                      // the engine waits 2.5 s before reconnecting
        mic.msPerFrame = 2000; Thread.sleep(100)                // the mic thread waits in read() meanwhile
        click("聆听中 · 点停止"); click("和 Ta 说")
        waitFor { sessions().size == 2 }
        // Three seconds outlast the 2.5 s reconnect delay, so a stale reconnect would show up as a
        // third session or a second socket.
        Thread.sleep(3000)
        assertEquals(listOf(2, 1), listOf(sessions().size, voiceSockets.size))
        // Exactly one thread may be inside VoiceEngine's startRecording after the stop and
        // restart.
        assertEquals(1, Thread.getAllStackTraces().values.count { st -> st.any { it.className == VoiceEngine::class.java.name && it.methodName.startsWith("startRecording") } })
    }

    @Test fun dictationAsksForTheMicThenFillsTheField() {
        ShadowAudioRecord.setSource(Mic(20, 5 to 0, 30 to 440))
        compose.onNode(hasSetTextAction()).performTextInput("我说：")
        // Without the permission, 🎤 asks for it first.
        click("🎤")
        val req = shadowOf(act).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, req.requestedPermissions.single())
        shadowOf(act.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric does not deliver the permission result by itself, so the test hands it to
        // the activity.
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The recognised text is appended after what was already typed.
        waitFor { has("我说：太贵了") }
        // ■ stops dictation and brings back the 🎤 button.
        click("■")
        assertTrue(has("🎤"))
    }

    @Test fun framingKeepsFivePreFramesAndEightTailFrames() {
        // Ten silent frames, then three tone frames, then silence. The session keeps 5 frames
        // before speech and 8 after, so 5 + 3 + 8 = 16 frames, of which 13 are silent.
        micOn(Mic(20, 10 to 0, 3 to 440))
        waitFor { sessions().isNotEmpty() && frames() == 16 }
        // The extra 500 ms shows that nothing more is sent once the tail has ended.
        Thread.sleep(500)
        val s = sessions()[0]
        assertEquals(listOf(16, 3, 13), listOf(s.optInt("frames"), s.optInt("speech_frames"), s.optInt("silent_frames")))
    }

    @Test fun audioBeforeTheSocketOpensIsCappedAt150Frames() {
        // Binding port 0 and then closing it gives a local port that nothing listens on, so
        // connecting there fails.
        val dead = ServerSocket(0).use { it.localPort }
        // zjyi.server points the app at that dead port; it is set back to the stub once the mic
        // has run.
        System.setProperty("zjyi.server", "http://127.0.0.1:$dead")
        // 200 tone frames are read, one every 2 ms, while no socket can open.
        val mic = Mic(2, 200 to 300)
        micOn(mic)
        // Past frame 230, the whole 200-frame tone has been read with no socket open.
        waitFor { mic.frame > 230 }
        System.setProperty("zjyi.server", stub.url)
        // Once the stub is reachable, only 150 of the buffered frames reach the session, and the
        // count is still 150 half a second later.
        waitFor { sessions().isNotEmpty() && frames() == 150 }
        Thread.sleep(500)
        assertEquals(150, frames())
    }
}

/*
 * A composable chat input card that shows a waveform while listening, a preview row for an image
 * waiting to be sent, a text field that accepts pasted images, and a row of action buttons. The
 * class holds state holders and callbacks from its caller and is called like a composable
 * function. Typed text lives in a TextFieldState that is mirrored both ways into the shared text
 * state, and pasted images only set pendingUri. The dictation button goes through dictationClick,
 * which checks the audio permission before starting. The send button goes through sendClick, which
 * sends and then clears both the image and the text.
 */
package com.valtanor.zjyi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.content.MediaType
import androidx.compose.foundation.content.consume
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.content.hasMediaType
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Because it implements a composable function type, an instance is drawn by calling it, as in
 * InputCardContent(...)(), the same way DictatingIconContent(dictating)() is used below.
 */
class InputCardContent(
    val listening: Boolean,
    val pendingUri: MutableState<Uri?>,
    val context: Context,
    val text: MutableState<String>,
    val dictEngine: VoiceEngine,
    val dictBase: Array<String>,
    val dictPerm: ManagedActivityResultLauncher<String, Boolean>,
    val onPasteImage: (Uri, String) -> Unit,
    val onSendText: (String) -> Unit,
    val muted: Boolean,
    val onMuteToggle: () -> Unit,
    val onMicToggle: () -> Unit,
    val dictating: MutableState<Boolean>,
) : @Composable () -> Unit {
/**
 * The opt-in covers the experimental content-receiving APIs (contentReceiver,
 * ReceiveContentListener, consume) used for pasted images.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
override fun invoke() {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
        // 聆听时顶部显示波形
        if (listening) {
            WaveBars()
        }

        // Read once per recomposition; the same value drives both the preview row and whether the
        // send button appears further down.
        val uri: Uri? = pendingUri.value
        if (uri != null) {
            // Keyed on the uri, so the bitmap is decoded once per new image rather than on every
            // recomposition. A null stream or any exception gives a null thumb: the picture is
            // skipped but the hint text and the ✕ still show.
            val thumb = remember(uri) {
                try {
                    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    null
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (thumb != null) {
                    Image(
                        bitmap = thumb.asImageBitmap(),
                        contentDescription = "待发送图片",
                        modifier = Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                Text(
                    "图片已放入输入框，点发送才发",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 8.dp).weight(1f),
                )
                // Clearing pendingUri removes this row. If the text is also empty, the send button
                // is replaced by the talk pill.
                Text(
                    "✕",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .clickable { pendingUri.value = null }
                        .padding(6.dp),
                )
            }
        }
        val txt = text.value
        // Created once. The listener only writes into pendingUri and holds no per-composition
        // values, so it does not need to be rebuilt.
        val contentReceiver = remember {
            ReceiveContentListener { transferable ->
                if (!transferable.hasMediaType(MediaType.Image)) {
                    // Non-image content is returned untouched, so ordinary text pastes still reach
                    // the field.
                    transferable
                } else {
                    // consume keeps the items for which the lambda returns false. Items without a
                    // uri are therefore passed on, and when several image items arrive, each one
                    // overwrites pendingUri, so the last one wins.
                    transferable.consume { item ->
                        val itemUri = item.uri
                        if (itemUri == null) {
                            false
                        } else {
                            pendingUri.value = itemUri
                            true
                        }
                    }
                }
            }
        }
        // Only the TextFieldState text field hands pasted images to contentReceiver, so the field
        // keeps its own state and mirrors it into text.
        val field = remember { TextFieldState(txt) }
        // Pushes outside changes into the field, such as the clear done by sendClick or text
        // written by dictation. The equality check stops the field's own edits, echoed back
        // through the effect below, from resetting the cursor to the end.
        LaunchedEffect(txt) { if (field.text.toString() != txt) field.setTextAndPlaceCursorAtEnd(txt) }
        // snapshotFlow emits the current text and then each change. Together with the check above,
        // a round trip stops as soon as both sides are equal.
        LaunchedEffect(field) { snapshotFlow { field.text.toString() }.collect { text.value = it } }
        BasicTextField(
            state = field,
            decorator = { inner -> Box(Modifier.padding(16.dp)) { if (field.text.isEmpty())
                Text("说点什么…支持直接粘贴截图", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)); inner() } },
            modifier = Modifier
                .fillMaxWidth()
                .contentReceiver(contentReceiver),
            textStyle = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurface),
        )

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
            // The dictation button is hidden while listening, so dictation and listening are never
            // offered at the same time.
            if (!listening) {
                Surface(
                    shape = RoundedCornerShape(50),
                    color = if (dictating.value) Color(0xFFE5484D) else MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier
                        .size(46.dp)
                        .clickable {
                            dictationClick(context, dictPerm, dictating, dictEngine, dictBase, text)
                        },
                ) { DictatingIconContent(dictating)() }
                Spacer(Modifier.width(10.dp))
            }

            // There are three layouts. With text or an image and not listening, the send button
            // shows. While listening, the mute button and the stop pill show. Otherwise the talk
            // pill shows. For example, txt="" with uri=null and listening=false falls through to
            // the final else.
            if ((txt.isNotEmpty() || uri != null) && !listening) {
                Surface(
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier
                        .size(46.dp)
                        .clickable {
                            sendClick(onPasteImage, onSendText, pendingUri, text)
                        },
                ) {
                    CollapseChevronContent(true)
                }
            } else if (listening) {
                Surface(
                    shape = RoundedCornerShape(50),
                    color = if (muted) Color(0xFFE5484D) else MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier
                        .size(46.dp)
                        .clickable { onMuteToggle() },
                ) { MuteIconContent(muted)() }
                Spacer(Modifier.width(10.dp))
                // Both pills call the same onMicToggle. Only the label and icon, chosen by
                // listening, tell stopping apart from starting.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.clickable { onMicToggle() },
                ) {
                    Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("👂", fontSize = 14.sp)
                        Spacer(Modifier.width(8.dp))
                        Text("聆听中 · 点停止", color = MaterialTheme.colorScheme.background, fontSize = 13.sp)
                        Spacer(Modifier.width(6.dp))
                        Text("■", color = MaterialTheme.colorScheme.background, fontSize = 11.sp)
                    }
                }
            } else {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.clickable { onMicToggle() },
                ) {
                    Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("🎙", fontSize = 14.sp)
                        Spacer(Modifier.width(8.dp))
                        Text("和 Ta 说", color = MaterialTheme.colorScheme.background, fontSize = 13.sp)
                        Spacer(Modifier.width(6.dp))
                        Text("▾", color = MaterialTheme.colorScheme.background, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/**
 * Works as a toggle. While dictating it stops and returns. Otherwise it starts only if
 * RECORD_AUDIO is already granted. If not, it launches the permission request, and this function
 * does not start dictation itself.
 */
private fun dictationClick(
    context: Context,
    perm: ManagedActivityResultLauncher<String, Boolean>,
    dictating: MutableState<Boolean>,
    engine: VoiceEngine,
    dictBase: Array<String>,
    text: MutableState<String>,
) {
    if (dictating.value) {
        stopDictation(engine, dictating)
        return
    }
    // 没有录音权限时先申请
    val ok = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (ok) startDictation(dictBase, context, engine, text, dictating)
    else perm.launch(Manifest.permission.RECORD_AUDIO)
}

/**
 * With a pending image, the text is trimmed and sent along with it. Without one, the text is sent
 * as typed, so "  hi " goes out as "hi" with an image but unchanged on its own. The button only
 * appears when there is text or an image, so onSendText never gets an empty string, though it can
 * get whitespace.
 */
private fun sendClick(
    onPasteImage: (Uri, String) -> Unit,
    onSendText: (String) -> Unit,
    pendingUri: MutableState<Uri?>,
    text: MutableState<String>,
) {
    // 有待发图片时，文字随图片一起发出
    val u = pendingUri.value
    if (u != null) {
        onPasteImage(u, text.value.trim())
        // Clearing both states hides the preview row. Emptying text then reaches the field through
        // the LaunchedEffect(txt) mirror.
        pendingUri.value = null
        text.value = ""
    } else {
        onSendText(text.value)
        text.value = ""
    }
}
}

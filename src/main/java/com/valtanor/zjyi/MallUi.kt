/*
 * Holds the mall palette and the small shared pieces its screens draw with: money text, buttons,
 * chips, a text field, label-value rows and a network image. fmtGnf uses a space as the thousands
 * separator, so 12000 becomes "12 000 GNF". priceText adds " / unit" when a unit is set, so 2500
 * with unit kg reads "2 500 GNF / kg". All four button kinds go through MallBtn and differ only in
 * colors, size and whether they can be disabled. NetImage fetches on the IO dispatcher through
 * Api.client and shows a tinted box until a bitmap is decoded.
 */
package com.valtanor.zjyi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// ============ 商城配色与通用小部件 ============
val mallBg = Color(0xFFFAF6F0)
/**
 * Used as the border of white buttons and unselected chips, and as the fill NetImage shows before
 * a bitmap arrives or in place of one.
 */
val mallLine = Color(0xFFEADFD2)
val mallText = Color(0xFF2B2118)
val mallMuted = Color(0xFF8A7B6C)
/**
 * Accent for primary buttons, selected chips, bold fee values and the back link and selected tab
 * in MallScreen.
 */
val mallAccent = Color(0xFFD9480F)
val mallGreen = Color(0xFF2F9E44)
val mallGreenBg = Color(0xFFE6F6EA)

/** 12 000 GNF（千位空格）。 */
fun fmtGnf(v: Long): String = "%,d".format(v).replace(',', ' ') + " GNF"

/** 单价（带计价单位）；价格为 0 或以下时还未解锁。 */
fun priceText(p: MallProduct): String =
    if (p.priceGnf <= 0) "价格未解锁" else fmtGnf(p.priceGnf) + if (p.unit.isNotBlank()) " / " + p.unit else ""

/**
 * Shared body of every button. A disabled button keeps its color at 40% alpha and ignores clicks.
 * The border is mallLine on a white fill and the fill color otherwise, so only white buttons show
 * a visible outline.
 */
@Composable
private fun MallBtn(text: String, modifier: Modifier, height: Dp, enabled: Boolean, bg: Color, fg: Color, onClick: () -> Unit) {
    Box(modifier.height(height).clip(RoundedCornerShape(12.dp)).background(if (enabled) bg else bg.copy(alpha = 0.4f))
        .border(1.dp, if (bg == Color.White) mallLine else bg, RoundedCornerShape(12.dp))
        .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        Text(text, color = fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PrimaryBtn(text: String, modifier: Modifier = Modifier, height: Dp = 44.dp, enabled: Boolean = true, onClick: () -> Unit) =
    MallBtn(text, modifier, height, enabled, mallAccent, Color.White, onClick)

@Composable
fun GhostBtn(text: String, modifier: Modifier = Modifier, height: Dp = 44.dp, enabled: Boolean = true, onClick: () -> Unit) =
    MallBtn(text, modifier, height, enabled, Color.White, mallText, onClick)

/**
 * Passes enabled as true with no parameter for it, so this button always accepts clicks.
 */
@Composable
fun DangerBtn(text: String, modifier: Modifier = Modifier, height: Dp = 44.dp, onClick: () -> Unit) =
    MallBtn(text, modifier, height, true, Color(0xFFC0392B), Color.White, onClick)

/**
 * A square 36 dp button for quantity steps, drawn like GhostBtn.
 */
@Composable
fun QtyBtn(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    MallBtn(text, Modifier.size(36.dp), 36.dp, enabled, Color.White, mallText, onClick)

/**
 * The 999 dp radius rounds a chip of any height into a pill. A selected chip switches to an accent
 * fill with white text.
 */
@Composable
fun CatChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(text, Modifier.clip(RoundedCornerShape(999.dp)).background(if (selected) mallAccent else Color.White)
        .border(1.dp, if (selected) mallAccent else mallLine, RoundedCornerShape(999.dp))
        .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.White else mallText, fontSize = 13.sp)
}

/**
 * isPassword overrides keyboardType and masks the text. minHeight is only a minimum, so an input
 * that is not single-line can grow.
 */
@Composable
fun MallInput(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier,
              keyboardType: KeyboardType = KeyboardType.Text, isPassword: Boolean = false,
              singleLine: Boolean = true, minHeight: Dp = 48.dp) {
    OutlinedTextField(value, onValueChange, modifier.defaultMinSize(minHeight = minHeight),
        placeholder = { Text(placeholder, color = mallMuted, fontSize = 13.sp) }, singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None)
}

@Composable
fun FormLabel(text: String) = Text(text, color = mallText, fontSize = 14.sp, fontWeight = FontWeight.Bold)

/**
 * A bold row switches both texts to 15 sp and draws the value bold in the accent color, for
 * totals.
 */
@Composable
fun FeeRow(label: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, Modifier.weight(1f), color = if (bold) mallText else mallMuted, fontSize = if (bold) 15.sp else 13.sp)
        Text(value, color = if (bold) mallAccent else mallText, fontSize = if (bold) 15.sp else 13.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * warn draws only the value in red; the label stays muted.
 */
@Composable
fun DetailInfoRow(label: String, value: String, warn: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, Modifier.padding(end = 12.dp), color = mallMuted, fontSize = 13.sp)
        Text(value, color = if (warn) Color(0xFFE0311B) else mallText, fontSize = 13.sp)
    }
}

/** 商品图片：相对路径按商城 /mall/ 下的图片取；取不到显示浅色底。 */
@Composable
fun NetImage(url: String, modifier: Modifier = Modifier) {
    // Keyed on url, so a new url starts again from the placeholder instead of showing the previous
    // image.
    var bmp by remember(url) { mutableStateOf<Bitmap?>(null) }
    // The effect restarts when url changes, which cancels the load still running for the old url.
    // An empty url never loads and stays a placeholder.
    LaunchedEffect(url) {
        if (url.isNotEmpty()) bmp = withContext(Dispatchers.IO) {
            try {
                // A url starting with "http" is used as it is; anything else is taken as a path
                // under BASE + "/mall/".
                val full = if (url.startsWith("http")) url else "${MallApi.BASE}/mall/$url"
                // execute() blocks, which is why this runs in the IO context. use closes the
                // response. A failed call, a missing body or bytes that do not decode all give
                // null, which keeps the placeholder.
                Api.client.newCall(Request.Builder().url(full).build()).execute()
                    .use { r -> r.body?.byteStream()?.let { BitmapFactory.decodeStream(it) } }
            } catch (e: Exception) { null }
        }
    }
    val b = bmp
    if (b != null) Image(b.asImageBitmap(), null, modifier.clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
    else Box(modifier.clip(RoundedCornerShape(12.dp)).background(mallLine))
}

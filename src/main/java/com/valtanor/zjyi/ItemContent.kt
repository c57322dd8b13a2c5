/*
 * Draws one entry of a history list: an optional day header, then a card holding the source text,
 * its translation, three tap actions and a time stamp. The whole list, two date formatters and two
 * callbacks are passed in once, and invoke is then called per index, reading that item and, for
 * the header check, the item before it. Speaking and voice sharing are handed to the callbacks
 * with text and translation, while copying puts the translation on the system clipboard. today and
 * yesterday are matched against fmtDay output as plain strings, so they must come from the same
 * pattern.
 */
package com.valtanor.zjyi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Renders one history row. Whether a day header goes above it depends only on the row before, so
 * rows can be drawn in any order.
 */
class ItemContent(
    private val items: List<HistoryStore.Item>,
    private val fmtDay: SimpleDateFormat,
    private val today: String,
    private val yesterday: String,
    private val speak: (String, String) -> Unit,
    private val shareVoice: (String, String) -> Unit,
    private val context: Context,
    private val fmtTime: SimpleDateFormat,
) {

    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // item.time is read as epoch milliseconds; the same instant feeds both the day header and
        // the time stamp below.
        val day = fmtDay.format(Date(item.time))
        // Day header is shown only when the day differs from the previous item's day
        if (i == 0 || day != fmtDay.format(Date(items[i - 1].time))) {
            // Labels compare formatted strings: a day equal to today shows 今天 (today), one equal
            // to yesterday shows 昨天 (yesterday), and anything else shows the formatted day itself.
            val label = when (day) {
                today -> "今天"
                yesterday -> "昨天"
                else -> day
            }
            // The header is emitted in the same lazy item as the card, so the two scroll and
            // recycle together.
            Text(
                text = label,
                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(text = item.text, fontSize = 14.sp)
                // The translation sits under the source text in a muted colour.
                Text(
                    text = item.translation,
                    modifier = Modifier.padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both voice actions pass the source text first and the translation second.
                    Text(
                        text = "🔊 朗读",
                        modifier = Modifier.clickable(onClick = { speak(item.text, item.translation) }).padding(horizontal = 4.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    Text(
                        text = "转发语音",
                        modifier = Modifier.clickable(onClick = { shareVoice(item.text, item.translation) }).padding(horizontal = 4.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    // Copy places only the translation on the clipboard, with a null label, and
                    // looks up the clipboard service on each tap.
                    Text(
                        text = "复制",
                        modifier = Modifier.clickable(onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText(null, item.translation))
                        }).padding(horizontal = 4.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    // The weighted spacer takes the leftover width, pushing the time stamp to the
                    // row's end.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = fmtTime.format(Date(item.time)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

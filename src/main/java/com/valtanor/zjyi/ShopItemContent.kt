/*
 * Draws one list entry as a rounded, amber-bordered card from a JSONObject that is read by index
 * from items. The whole card is tappable and hands that same object to onAnn. The card always has
 * a title line, and it can also show a small tag pill above the title and a gray subtitle below
 * it.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun LazyItemScope.ShopItemContent(
    items: List<*>,
    index: Int,
    onAnn: (JSONObject) -> Unit,
) {
    // The cast throws unless the entry at index is a JSONObject, and the index must be in range.
    val obj = items[index] as JSONObject
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFFFF7E6))
            .border(1.dp, Color(0xFFE8A33D), RoundedCornerShape(12.dp))
            .clickable { onAnn(obj) }
            .padding(12.dp)
    ) {
        // optString gives an empty string for a missing key, so the tag pill is skipped when there
        // is no "tag".
        if (obj.optString("tag").isNotBlank()) {
            Text(
                obj.optString("tag"),
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0xFFFDE68A))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color(0xFFB45309),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The title always renders, even when "title" is missing. In that case it is empty text.
        Text(obj.optString("title"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (obj.optString("subtitle").isNotBlank()) {
            Text(obj.optString("subtitle"), color = Color(0xFF777777), fontSize = 13.sp)
        }
    }
}

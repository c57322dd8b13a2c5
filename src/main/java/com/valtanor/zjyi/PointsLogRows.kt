/*
 * Lists point-change entries, collapsed to the first five until the user expands them.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun ColumnScope.PointsLogRows(show: MutableState<Boolean>, pointsLog: MutableState<List<JSONObject>>) {
    // With 8 entries and show false, entries 1–5 render; after the link sets show, all 8 render.
    val log = if (show.value) pointsLog.value else pointsLog.value.take(5)
    // Only positive deltas get a '+'; negatives keep their own minus and zero shows none.
    log.forEach { l ->
        Text("${l.optString("reason")} ${if (l.optInt("delta") > 0) "+" else ""}${l.optInt("delta")} 分", fontSize = 13.sp)
    }
    if (pointsLog.value.size > 5 && !show.value) {
        Text("阅读更多", color = mallAccent, fontSize = 13.sp, modifier = Modifier.clickable { show.value = true }.padding(vertical = 10.dp))
    }
}

/*
 * Renders one row per entry in the center list, with the entry's name on the left and a tappable
 * claim label on the right. Tapping starts a coroutine in the given scope that posts a claim for
 * that entry's id and phone, writes a result message to msg, then refreshes the mine-page lists
 * through mineExtraReload. The state lists are only read here or handed to the reload.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ColumnScope.MineCenter(
    center: MutableState<List<JSONObject>>,
    scope: CoroutineScope,
    phone: String,
    token: String?,
    msg: MutableState<String>,
    myCoupons: MutableState<List<JSONObject>>,
    pointsMall: MutableState<List<JSONObject>>,
    pointsLog: MutableState<List<JSONObject>>,
    notifs: MutableState<List<JSONObject>>,
    addrs: MutableState<List<JSONObject>>,
) {
        // The row set follows center.value, so a reload that replaces that list recomposes these
        // rows.
        center.value.forEach { c ->
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
            Text(c.optString("name_zh"), fontSize = 13.sp)
            Text("领券", Modifier.clickable {
                scope.launch {
                    // optInt yields 0 when the entry has no id, so such an entry would claim id 0.
                    val r = MallApi.post("/api/mall/coupons/${c.optInt("id")}/claim?phone=${enc(phone)}", JSONObject(), token)
                    // A server message wins; without one, a response holding a detail key, e.g.
                    // {"detail": "x"}, shows the failure text, and any other response shows the
                    // success text.
                    msg.value = r.optString("message", if (r.has("detail")) "领取失败" else "领取成功")
                    // Runs after the message is set, whether the claim succeeded or failed.
                    mineExtraReload(scope, phone, token, myCoupons, center, pointsMall, pointsLog, notifs, addrs)
                }
            }.padding(horizontal = 10.dp, vertical = 10.dp), color = mallAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

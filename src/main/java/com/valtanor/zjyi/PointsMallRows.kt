/*
 * Renders one row per points-mall entry with its name and cost, plus a tap target that redeems
 * that entry through mineExtraRedeemClick. All state lists are passed through unchanged so the
 * redeem path can reload them, including pointsMall itself, which recomposes these rows.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.PointsMallRows(
    pointsMall: MutableState<List<JSONObject>>,
    scope: CoroutineScope,
    phone: String,
    token: String,
    msg: MutableState<String>,
    myCoupons: MutableState<List<JSONObject>>,
    center: MutableState<List<JSONObject>>,
    pointsLog: MutableState<List<JSONObject>>,
    notifs: MutableState<List<JSONObject>>,
    addrs: MutableState<List<JSONObject>>
) {
    pointsMall.value.forEach { p ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // A missing name_zh renders as empty text and a missing cost shows 0.
            Text("${p.optString("name_zh")}（${p.optInt("points_cost")} 积分）", fontSize = 13.sp)
            // The click handler is remembered per row and rebuilt only when scope, the entry,
            // phone or token change; the other states are captured when it is built.
            Text(
                "兑换",
                color = mallAccent,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clickable(
                        onClick = remember(scope, p, phone, token) {
                            {
                                // Passes this row's entry p, so the redeem path uses that row's
                                // id.
                                mineExtraRedeemClick(
                                    scope, p, phone, token, msg, myCoupons, center, pointsMall, pointsLog, notifs, addrs
                                )
                            }
                        },
                    )
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                fontSize = 13.sp
            )
        }
    }
}

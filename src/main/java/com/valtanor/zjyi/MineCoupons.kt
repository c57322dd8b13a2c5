/*
 * Shows each of the user's coupons as one text line with its name, spend threshold, discount and
 * status.
 */
package com.valtanor.zjyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun ColumnScope.MineCoupons(
    myCoupons: MutableState<List<JSONObject>>,
) {
        // Missing amounts read as 0 through optLong and are shown as fmtGnf(0).
        myCoupons.value.forEach { c ->
        Text("${c.optString("name_zh")}（满 ${fmtGnf(c.optLong("threshold_gnf"))} 减 ${fmtGnf(c.optLong("discount_gnf"))}）· ${c.optString("status")}", fontSize = 13.sp)
    }
}

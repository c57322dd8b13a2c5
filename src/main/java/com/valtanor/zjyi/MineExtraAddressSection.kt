/*
 * Renders the saved-address list and a form for adding a new address inside a Compose column. All
 * data comes from MutableState holders owned by the caller. Each saved row reads its fields from a
 * JSONObject and offers set-default and delete actions. Those actions and the save button launch
 * suspend helpers on the given scope, passing along the phone, the token and the list states. Form
 * inputs, the default checkbox and coordinates are written straight into the na* states, which
 * saveNewAddress later receives. Location is fetched through doLocate only once fine-location
 * permission is already held or has just been granted.
 */
package com.valtanor.zjyi

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds no state of its own: every value shown or changed lives in the caller's MutableState
 * objects, so recomposition follows their changes and the caller owns their lifetime.
 */
class MineExtraAddressSection(
    private val scope:      CoroutineScope,
    private val phone:      String,
    private val token:      String,
    private val addrs:      MutableState<List<JSONObject>>,
    private val myCoupons:  MutableState<List<JSONObject>>,
    private val center:     MutableState<List<JSONObject>>,
    private val pointsMall: MutableState<List<JSONObject>>,
    private val pointsLog:  MutableState<List<JSONObject>>,
    private val notifs:     MutableState<List<JSONObject>>,
    private val naName:     MutableState<String>,
    private val naPhone:    MutableState<String>,
    private val naAddr:     MutableState<String>,
    private val naLabel:    MutableState<String>,
    private val naLocText:  MutableState<String>,
    private val naLat:      MutableState<Double?>,
    private val naLng:      MutableState<Double?>,
    private val naDefault:  MutableState<Boolean>,
    private val msg:        MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {

        // 已有地址
        if ((addrs.value).isEmpty()) {
            Text("还没有保存的地址，在下面添加。", fontSize = 13.sp, color = Color.Gray)
        }
        addrs.value.forEach { a ->
            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(mallBg)
                    .padding(10.dp)
            ) {
                // optString and optInt return fallbacks instead of throwing, so a missing
                // is_default reads as 0 and the row is shown as not default.
                Text(
                    a.optString("name") + " " + a.optString("phone") +
                        (if (a.optInt("is_default") == 1) " · 默认" else ""),
                    fontWeight = FontWeight.Bold, fontSize = 13.sp
                )
                Text(a.optString("address_text"), fontSize = 12.sp, color = Color.Gray)
                Row(verticalAlignment = Alignment.Top) {
                    // The set-default link is hidden on the row that is already default, so only
                    // non-default rows can be promoted.
                    if (a.optInt("is_default") != 1) {
                        Text(
                            "设为默认",
                            modifier = Modifier
                                .clickable {
                                    // Click handlers run outside composition and cannot call
                                    // suspend functions directly, so the helper is started as a
                                    // coroutine on the passed scope; the scope is also handed to
                                    // the helper itself.
                                    scope.launch {
                                        setDefaultAddress(
                                            a,
                                            phone, token, scope, myCoupons, center, pointsMall,
                                            pointsLog, notifs, addrs
                                        )
                                    }
                                }
                                .padding(end = 14.dp, top = 8.dp, bottom = 8.dp),
                            fontSize = 12.sp, color = mallAccent
                        )
                    }
                    Text(
                        "删除",
                        modifier = Modifier
                            .clickable {
                                scope.launch {
                                    // Delete is offered on every row, including the default one,
                                    // and runs at once with no confirmation step.
                                    deleteAddress(
                                        a,
                                        phone, token, scope, myCoupons, center, pointsMall,
                                        pointsLog, notifs, addrs
                                    )
                                }
                            }
                            .padding(top = 8.dp, bottom = 8.dp),
                        fontSize = 12.sp, color = Color.Gray
                    )
                }
            }
        }

        // 新增地址表单
        Spacer(Modifier.height(8.dp))
        // Each input writes its text straight back into its state, so typed values persist only as
        // long as the caller keeps those states.
        MallInput(naName.value, { naName.value = it },  "名字", Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        MallInput(naPhone.value, { naPhone.value = it }, "电话", Modifier.fillMaxWidth(),
            keyboardType = KeyboardType.Phone)
        Spacer(Modifier.height(8.dp))
        MallInput(naAddr.value, { naAddr.value = it },  "文字地址", Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // 地址标签：不强制，手填也行
        MallInput(naLabel.value, { naLabel.value = it },
            "地址标签（可选，如：家、公司）",
            Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // 定位：点一下拿坐标（可不拿），没有定位权限时先申请
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) makes the status text take the remaining width, which pushes the locate
            // button to the end of the row.
            Text(naLocText.value, color = Color(0xFF666666), fontSize = 12.sp, modifier = Modifier.weight(1f))
            val ctx = LocalContext.current
            // The launcher must be registered during composition, so it is created here every time
            // and only launched from the button. A grant starts doLocate, while a denial only
            // changes the status text and leaves the coordinates as they were.
            val permLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                if (granted) {
                    scope.launch { doLocate(ctx, naLat, naLng, naLocText) }
                } else {
                    naLocText.value = "定位：没拿到，可以只填文字地址"
                }
            }
            GhostBtn("自动定位", height = 40.dp) {
                // When permission is already held, location starts immediately with no prompt.
                // Otherwise the system dialog is shown and the launcher callback above handles the
                // answer.
                val granted = ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) scope.launch { doLocate(ctx, naLat, naLng, naLocText) }
                else permLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Toggling only sets naDefault; nothing is sent until the address is saved.
            Checkbox(checked = naDefault.value, onCheckedChange = { naDefault.value = it })
            Text("设为默认", fontSize = 13.sp)
        }
        PrimaryBtn("保存新地址", height = 48.dp, onClick = {
            scope.launch {
                // The form states themselves are passed rather than their current values, and
                // naLat and naLng may still be null when no location was taken.
                saveNewAddress(
                    phone, token, naName, naPhone, naAddr, naLabel, naDefault, naLat, naLng,
                    msg, scope, myCoupons, center, pointsMall, pointsLog, notifs, addrs
                )
            }
        })
    }
}

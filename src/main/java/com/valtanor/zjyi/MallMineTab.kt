/*
 * Builds the mine tab and the loaders behind it. The login token and phone come from the mall
 * prefs, and whenever the token becomes non-empty, the profile and wallet are fetched into state
 * shared with the view item. The address actions post a change and then reload all the extra lists
 * through mineExtraReload. The loaders run in the given scope and swallow exceptions, so a failed
 * load leaves the old values in place.
 */
package com.valtanor.zjyi

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shorthand for a state that holds a list of reply rows.
 */
private typealias Rows = MutableState<List<JSONObject>>

/** 商城「我的」页签：账号（登录状态存在 zjyi_mall 的 token / phone）、会员、钱包和更多；底部是店员打印入口。 */
@Composable
fun MallMineTab(onStaff: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("zjyi_mall", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val token = remember { mutableStateOf(prefs.getString("token", "") ?: "") }
    val phone = remember { mutableStateOf(prefs.getString("phone", "") ?: "") }
    val profile = remember { mutableStateOf<JSONObject?>(null) }
    val walletBalance = remember { mutableStateOf<Long?>(null) }
    val walletTx = remember { mutableStateOf(listOf<JSONObject>()) }
    // Built once. The state objects passed in here are the same ones the loaders fill.
    val view = remember {
        MineViewItem(scope, token, phone, mutableStateOf(""), prefs, mutableStateOf(""), mutableStateOf(false), profile,
            mutableStateOf(""), mutableStateOf(""), walletBalance, walletTx)
    }
    // Runs again on each token change, for example after a login stores a new token. An empty
    // token loads nothing.
    LaunchedEffect(token.value) { if (token.value.isNotEmpty()) loadProfile(scope, token, phone, profile, walletBalance, walletTx) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        item {
            view(this)
            Text("店员打印", Modifier.clickable { onStaff() }.padding(vertical = 12.dp), color = mallMuted, fontSize = 13.sp)
        }
    }
}

/** 登录账号的会员资料和钱包（余额 + 流水）。 */
fun loadProfile(scope: CoroutineScope, token: MutableState<String>, phone: MutableState<String>, profile: MutableState<JSONObject?>,
                walletBalance: MutableState<Long?>, walletTx: Rows) {
    scope.launch {
        try {
            val p = MallApi.get("/api/mall/me/profile", token.value)
            val w = MallApi.get("/api/mall/me/wallet", token.value)
            // An error reply on either call leaves all three values untouched, so the profile and
            // the wallet are never filled from a mix of good and failed replies.
            if (p.has("detail") || w.has("detail")) return@launch
            profile.value = p
            // A wallet reply without balance_gnf gives 0.
            walletBalance.value = w.optLong("balance_gnf")
            walletTx.value = rows(w, "transactions")
        } catch (e: Exception) { }
    }
}

/** 重新拉取我的优惠券、领券中心、积分商城、积分流水、消息和地址。 */
fun mineExtraReload(scope: CoroutineScope, phone: String, token: String?, myCoupons: Rows, center: Rows, pointsMall: Rows,
                    pointsLog: Rows, notifs: Rows, addrs: Rows) {
    scope.launch {
        // The six calls run in order. An exception stops the remaining calls, and lists already
        // updated keep their new values.
        try {
            myCoupons.value = rows(MallApi.get("/api/mall/coupons/mine?phone=" + enc(phone), token), "coupons")
            // The coupon center and the points mall are fetched without the token.
            center.value = rows(MallApi.get("/api/mall/coupons"), "coupons")
            pointsMall.value = rows(MallApi.get("/api/mall/points-mall"), "items")
            pointsLog.value = rows(MallApi.get("/api/mall/points-log?phone=" + enc(phone), token), "logs")
            notifs.value = rows(MallApi.get("/api/mall/notifications?phone=" + enc(phone), token), "notifications")
            addrs.value = rows(MallApi.get("/api/mall/addresses?customer_key=" + enc(phone), token), "addresses")
        } catch (e: Exception) { }
    }
}

// 地址：设为默认 / 删除，然后刷新
suspend fun setDefaultAddress(a: JSONObject, phone: String, token: String?, scope: CoroutineScope, myCoupons: Rows, center: Rows,
                              pointsMall: Rows, pointsLog: Rows, notifs: Rows, addrs: Rows) {
    // The reply is ignored. A network exception reaches the caller and skips the reload.
    MallApi.post("/api/mall/addresses/${a.optInt("id")}/default", JSONObject().put("customer_key", phone), token)
    // The reload is launched rather than awaited, so this returns before the lists refresh.
    mineExtraReload(scope, phone, token, myCoupons, center, pointsMall, pointsLog, notifs, addrs)
}

suspend fun deleteAddress(a: JSONObject, phone: String, token: String?, scope: CoroutineScope, myCoupons: Rows, center: Rows,
                          pointsMall: Rows, pointsLog: Rows, notifs: Rows, addrs: Rows) {
    // Same flow as setDefaultAddress, using the delete endpoint.
    MallApi.post("/api/mall/addresses/${a.optInt("id")}/delete", JSONObject().put("customer_key", phone), token)
    mineExtraReload(scope, phone, token, myCoupons, center, pointsMall, pointsLog, notifs, addrs)
}

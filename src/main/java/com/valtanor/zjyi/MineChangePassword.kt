/*
 * Posts the phone, old password and new password with the current token, then sets msg from the
 * reply. On success it sets showPwd to false and calls loadProfile with the profile and wallet
 * states.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun mineChangePassword(
    phone: MutableState<String>,
    oldPwd: MutableState<String>,
    newPwd: MutableState<String>,
    token: MutableState<String>,
    msg: MutableState<String>,
    showPwd: MutableState<Boolean>,
    scope: CoroutineScope,
    profile: MutableState<JSONObject?>,
    walletBalance: MutableState<Long?>,
    walletTx: MutableState<List<JSONObject>>
) {
    val r = MallApi.post(
        "/api/mall/auth/change-password",
        JSONObject().put("phone", phone.value).put("old_password", oldPwd.value).put("new_password", newPwd.value),
        token.value
    )
    // Any error or detail key marks a failure, and detail is preferred: a reply of {"detail":"x"}
    // gives 修改失败：x.
    msg.value = if (r.has("error") || r.has("detail")) "修改失败：" + r.optString("detail", r.optString("error")) else "密码已修改"
    // Success is detected by comparing msg with the success text set above.
    if (msg.value == "密码已修改") { showPwd.value = false; loadProfile(scope, token, phone, profile, walletBalance, walletTx) }
}

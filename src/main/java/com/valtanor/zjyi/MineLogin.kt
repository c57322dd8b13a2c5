/*
 * Logs in with phone and password and reports the outcome in msg; only a reply carrying a
 * non-blank token counts as success.
 */
package com.valtanor.zjyi

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun mineLogin(
    prefs: SharedPreferences,
    phone: MutableState<String>,
    pwd: MutableState<String>,
    token: MutableState<String>,
    msg: MutableState<String>
) {
    val r = MallApi.post("/api/mall/auth/login", JSONObject().put("phone", phone.value).put("password", pwd.value))
    // A missing token key yields an empty string, which fails the check below.
    val t = r.optString("token")
    if (t.isNotBlank()) {
        prefs.edit().putString("token", t).putString("phone", phone.value).apply()
        token.value = t
        msg.value = "登录成功"
    } else msg.value = "登录失败：" + r.optString("detail", "请检查手机号和密码")
}

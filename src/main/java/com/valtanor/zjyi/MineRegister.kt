/*
 * Registers the phone and password. A non-blank token in the reply is saved with the phone to
 * prefs, copied into token state and reported as success. Otherwise msg shows the server's detail
 * or a default hint.
 */
package com.valtanor.zjyi

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun mineRegister(
    prefs: SharedPreferences,
    phone: MutableState<String>,
    pwd: MutableState<String>,
    token: MutableState<String>,
    msg: MutableState<String>
) {
    val r = MallApi.post("/api/mall/auth/register", JSONObject().put("phone", phone.value).put("password", pwd.value))
    val t = r.optString("token")
    if (t.isNotBlank()) {
        prefs.edit().putString("token", t).putString("phone", phone.value).apply()
        token.value = t
        msg.value = "注册成功"
    } else msg.value = "注册失败：" + r.optString("detail", "手机号可能已注册")
}

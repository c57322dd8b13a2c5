/*
 * Posts an empty logout request with the current token and ignores the reply.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun mineLogout(token: MutableState<String>) {
    MallApi.post("/api/mall/auth/logout", JSONObject(), token.value)
}

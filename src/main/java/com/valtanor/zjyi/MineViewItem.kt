/*
 * Draws the account area of a lazy list page as a callable object built from state holders and
 * preferences that the caller owns, so every change made here or in the launched helpers shows on
 * the next recomposition. An empty token picks the login and register form; a non-empty token
 * picks the logged-in header, the optional password form, the wallet card and MineExtra. Buttons
 * start the suspend helpers on the given scope and pass them the holders, not their values. The
 * member card follows profile alone, so logout clears profile as well as token to remove it.
 */
package com.valtanor.zjyi

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// ====================== “我的”页 ======================
internal class MineViewItem(
    private val scope: CoroutineScope,
    private val token: MutableState<String>,
    private val phone: MutableState<String>,
    private val pwd: MutableState<String>,
    private val prefs: SharedPreferences,
    private val msg: MutableState<String>,
    private val showPwd: MutableState<Boolean>,
    private val profile: MutableState<JSONObject?>,
    private val oldPwd: MutableState<String>,
    private val newPwd: MutableState<String>,
    private val walletBalance: MutableState<Long?>,
    private val walletTx: MutableState<List<JSONObject>>
) {
    /**
     * Declared as an operator so an instance can be called like a function from a list item; it
     * emits several sibling cards, each a rounded white bordered block separated by spacers.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(10.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).border(1.dp, mallLine, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Text("我的账号", color = mallText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // An empty token is the only logged-out test in this view, and logout sets it back to
            // the empty string.
            if (token.value.isEmpty()) {
                // 注册登录（手机号就是账号，初始密码也是手机号）
                MallInput(phone.value, { phone.value = it }, "手机号（就是账号）", Modifier.fillMaxWidth(), keyboardType = KeyboardType.Phone)
                Spacer(Modifier.height(8.dp))
                MallInput(pwd.value, { pwd.value = it }, "密码", Modifier.fillMaxWidth(), isPassword = true)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    PrimaryBtn("登录", Modifier.weight(1f), height = 48.dp) {
                        // The click handler only launches and returns; mineLogin gets the phone,
                        // pwd, token and msg holders themselves, so whatever it assigns to them
                        // appears here on recomposition.
                        scope.launch { mineLogin(prefs, phone, pwd, token, msg) }
                    }
                    GhostBtn("注册", Modifier.weight(1f), height = 48.dp) {
                        scope.launch { mineRegister(prefs, phone, pwd, token, msg) }
                    }
                }
                Text("下过单的客户账号已自动开通：账号是手机号，初始密码也是手机号，登录后请改密码。忘记密码请联系客服 WhatsApp +000 000 00 00 00 重置。", modifier = Modifier.padding(top = 8.dp), color = Color.Gray, fontSize = 11.sp)
            } else {
                // 已登录
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("已登录：${phone.value}", modifier = Modifier.weight(1f), color = mallText, fontSize = 15.sp)
                    // Toggles the flag that opens the password form below, so a second tap hides
                    // it without clearing the typed fields.
                    GhostBtn("修改密码", height = 40.dp) { showPwd.value = !showPwd.value }
                    // Local logout runs right away without waiting for the launched call: the
                    // stored token, the token state and the profile are all cleared, so the view
                    // switches back to the login form on the next recomposition. The launched call
                    // runs after that, so it is handed the token as it was before.
                    GhostBtn("退出", height = 40.dp) {
                        val t = mutableStateOf(token.value); scope.launch { mineLogout(t) }
                        prefs.edit().remove("token").apply(); token.value = ""; profile.value = null
                    }
                }
                // 默认密码提醒
                if (profile.value?.optBoolean("pwd_is_default") == true) {
                    Text("你还在用初始密码（手机号），建议改一下。", modifier = Modifier.padding(top = 6.dp), color = Color(0xFFD97706), fontSize = 12.sp)
                }
                if (showPwd.value) {
                    Spacer(Modifier.height(8.dp))
                    MallInput(oldPwd.value, { oldPwd.value = it }, "旧密码", Modifier.fillMaxWidth(), isPassword = true)
                    Spacer(Modifier.height(8.dp))
                    MallInput(newPwd.value, { newPwd.value = it }, "新密码（至少 6 位）", Modifier.fillMaxWidth(), isPassword = true)
                    Spacer(Modifier.height(8.dp))
                    PrimaryBtn("确认修改", height = 48.dp) {
                        // The helper receives the same holders this view reads, including profile,
                        // the wallet states and the scope, so anything it writes to them is shown
                        // here.
                        scope.launch { mineChangePassword(phone, oldPwd, newPwd, token, msg, showPwd, scope, profile, walletBalance, walletTx) }
                    }
                }
            }
            // One message line is shared by login, register and password change, and it is always
            // drawn in green whatever the text says.
            if (msg.value.isNotEmpty()) Text(msg.value, modifier = Modifier.padding(top = 8.dp), color = mallGreen, fontSize = 13.sp)
        }
        // 未登录提示
        if (token.value.isEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text("登录后，这里会显示你的会员、钱包、地址和通知。", modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).border(1.dp, mallLine, RoundedCornerShape(16.dp)).padding(16.dp), color = mallMuted, fontSize = 13.sp)
        }
        // 会员等级 + 积分 + 推荐码
        profile.value?.let { prof ->
            Spacer(Modifier.height(10.dp))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).border(1.dp, mallLine, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                Text("会员", color = mallText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("等级：${prof.optString("level")}（${prof.optInt("level_discount_pct")}% 会员折扣）", fontSize = 13.sp)
                Text("积分：${prof.optInt("points")}", fontSize = 13.sp)
                if (prof.optString("referral_code").isNotBlank()) Text("我的推荐码：${prof.optString("referral_code")}", fontSize = 13.sp)
            }
        }
        // 钱包余额 + 流水
        if (token.value.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // A null balance is shown as zero rather than hiding the card.
            val wallet = walletBalance.value ?: 0L
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).border(1.dp, mallLine, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                Text("我的钱包", color = mallText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("余额 ${fmtGnf(wallet)}", color = mallAccent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("余额下单时可以直接付款；取消订单或退款通过，钱自动退回钱包。", color = Color.Gray, fontSize = 11.sp)
                // Known transaction types get a label, and any other type string is shown as it
                // comes through the elvis fallback.
                val typeMap = mapOf("recharge" to "充值", "spend" to "消费", "refund" to "退款退回", "adjust" to "调整")
                walletTx.value.forEach { tx -> val amt = tx.optLong("amount_gnf")
                Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // The order number is appended only when it is not blank, for example type
                        // refund with order_no A1 gives 退款退回 · A1.
                        Text((typeMap[tx.optString("type")] ?: tx.optString("type")) + (if (tx.optString("order_no").isNotBlank()) " · ${tx.optString("order_no")}" else ""), fontSize = 12.sp)
                        // Replacing T with a space and keeping 16 characters turns an ISO
                        // timestamp into date, hours and minutes; shorter strings are kept whole.
                        Text(tx.optString("created_at").replace("T", " ").take(16) + (if (tx.optString("note").isNotBlank()) " ${tx.optString("note")}" else ""), color = Color.Gray, fontSize = 11.sp)
                    }
                    // The sign comes from amt and the digits from its absolute value, so -5000
                    // shows as "-" plus fmtGnf(5000); zero, including a missing amount_gnf, shows
                    // as "+" in green.
                    Text("${if (amt >= 0) "+" else "-"}${fmtGnf(abs(amt))}", color = if (amt >= 0) mallGreen else Color(0xFF333333), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                } }
            }
        }
        // 登录后的更多内容
        if (token.value.isNotEmpty()) MineExtra(token.value, phone.value)
        // Bottom gap after the last card, whichever cards were drawn.
        Spacer(Modifier.height(16.dp))
    }
}

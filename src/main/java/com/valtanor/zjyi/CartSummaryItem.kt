/*
 * Draws the checkout card as one Compose function that only reads and writes state owned by its
 * caller. Tapping a saved address fills the same name, phone, address and coordinate states that
 * the inputs and locate button edit, and chips set the delivery method, coupon id and payment
 * method. The fee lines only show amounts passed in, so the caller computes subtotal, fee,
 * discount and total. Submitting checks the fields in order, sets busy and a message, stores the
 * phone in prefs, then launches placeOrder in the given scope with busy, msg and done to report
 * back.
 */
package com.valtanor.zjyi

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// 结算
@Composable
fun CartSummaryItem(
    token: String, subtotal: Long, deliveryFee: Long, discount: Long, payTotal: Long, orderItems: List<CartItem>,
    prefs: SharedPreferences, scope: CoroutineScope,
    buyNow: CartItem?, cart: MutableList<CartItem>, onSave: () -> Unit, onClearBuyNow: () -> Unit,
    checkout: MutableState<Boolean>, savedAddrs: MutableState<List<JSONObject>>,
    name: MutableState<String>, phone: MutableState<String>, addr: MutableState<String>,
    coLat: MutableState<Double?>, coLng: MutableState<Double?>, locText: MutableState<String>,
    ctx: Context, permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showMap: MutableState<Boolean>, saveLabel: MutableState<String>, saveDefault: MutableState<Boolean>,
    msg: MutableState<String>,
    method: MutableState<String>, couponId: MutableState<Int>, myCoupons: MutableState<List<JSONObject>>, codEnabled: Boolean, pay: MutableState<String>, walletBalance: MutableState<Long?>,
    note: MutableState<String>, busy: MutableState<Boolean>, done: MutableState<JSONObject?>
) {
// The whole card is one Column with rounded corners and a border. Every control writes caller
// state, so any change to those states redraws it.
Column(Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).border(1.dp, mallLine, RoundedCornerShape(16.dp)).padding(16.dp)) {
  Text("结算", color = mallText, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
  // 选地址
  if (savedAddrs.value.isNotEmpty()) {
    Spacer(Modifier.height(12.dp)); FormLabel("选择地址（点一下自动填好）"); Spacer(Modifier.height(8.dp))
    // Each saved entry is a JSONObject read with optString and optInt, so missing keys give an
    // empty string or 0 instead of throwing.
    savedAddrs.value.forEach { a ->
      Column(Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(10.dp)).background(mallBg).border(1.dp, mallLine, RoundedCornerShape(10.dp)).clickable {
        name.value = a.optString("name"); phone.value = a.optString("phone"); addr.value = a.optString("address_text")
        // Coordinates are copied when the entry has a non-null lat. Otherwise an earlier fix, such
        // as one from locating, is cleared, so it is not sent with this other address.
        if (!a.isNull("lat")) { coLat.value = a.optDouble("lat"); coLng.value = a.optDouble("lng"); locText.value = "📍 已定位（地址簿里的位置）" }
        else { coLat.value = null; coLng.value = null; locText.value = "定位：还没定位（可选）" }
      }.padding(12.dp)) {
        // The default marker shows only when is_default is exactly 1. Any other value, or a
        // missing key, shows nothing.
        Text(a.optString("name") + " " + a.optString("phone") + (if (a.optInt("is_default") == 1) " · 默认" else ""), color = mallText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(a.optString("address_text"), color = mallMuted, fontSize = 12.sp)
      }
    }
  }
  Spacer(Modifier.height(14.dp)); FormLabel("收货信息（名字、电话必填）"); Spacer(Modifier.height(8.dp))
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    MallInput(name.value, { name.value = it }, "名字", Modifier.weight(1f))
    MallInput(phone.value, { phone.value = it }, "电话", Modifier.weight(1.2f), keyboardType = KeyboardType.Phone)
  }
  Spacer(Modifier.height(10.dp))
  MallInput(addr.value, { addr.value = it }, "文字地址（比如：Corniche Nord，某某超市旁边）", Modifier.fillMaxWidth())
  Spacer(Modifier.height(8.dp)); Text(locText.value, color = mallMuted, fontSize = 13.sp)
  Spacer(Modifier.height(8.dp))
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    // startLocate gets the same coLat, coLng and locText states that picking a saved address
    // writes, so whichever of the two runs last decides the coordinates.
    GhostBtn("📍 重新定位", modifier = Modifier.weight(1f), onClick = { startLocate(ctx, scope, permLauncher, locText, coLat, coLng) })
    GhostBtn("🗺 地图选点", modifier = Modifier.weight(1f), onClick = { showMap.value = true })
  }
  Spacer(Modifier.height(10.dp))
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
    MallInput(saveLabel.value, { saveLabel.value = it }, "标签（如：家、公司）", Modifier.weight(1f))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Checkbox(checked = saveDefault.value, onCheckedChange = { saveDefault.value = it })
      Text("设为默认", modifier = Modifier.clickable { saveDefault.value = !saveDefault.value }.padding(horizontal = 2.dp, vertical = 10.dp), color = mallText, fontSize = 13.sp)
    }
    // The checks run in the order name, phone, address, and only the first missing field is
    // reported in msg. Label, default flag and coordinates are optional. saveAddress runs in a
    // coroutine and gets msg and savedAddrs so it can update them.
    GhostBtn("保存到地址库", height = 48.dp, onClick = {
      if (name.value.isBlank()) { msg.value = "请先填名字" }
      else if (phone.value.isBlank()) { msg.value = "请先填电话" }
      else if (addr.value.isBlank()) { msg.value = "请先填文字地址" }
      else {
        scope.launch { saveAddress(token, phone, name, addr, saveLabel, saveDefault, coLat, coLng, msg = msg, savedAddrs = savedAddrs) }
      }
    })
  }
  Spacer(Modifier.height(16.dp)); FormLabel("配送方式")
  Spacer(Modifier.height(8.dp))
  // method holds "delivery" or "pickup". The submit check requires a text address only for
  // "delivery".
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.horizontalScroll(rememberScrollState())) {
    CatChip("送货上门", method.value == "delivery") { method.value = "delivery" }
    CatChip("到店自提（免配送费）", method.value == "pickup") { method.value = "pickup" }
  }
  Spacer(Modifier.height(16.dp)); FormLabel("用优惠券")
  Spacer(Modifier.height(8.dp))
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.horizontalScroll(rememberScrollState())) {
    // couponId 0 means no coupon. A chip stores its coupon's id read with optInt, so an entry
    // without an id reads as 0 and matches this chip.
    CatChip("不用券", couponId.value == 0) { couponId.value = 0 }
    myCoupons.value.forEach { c ->
      val on = couponId.value == c.optInt("id")
      CatChip(c.optString("name_zh"), on) { couponId.value = c.optInt("id") }
    }
  }
  Spacer(Modifier.height(16.dp)); FormLabel("付款方式")
  Spacer(Modifier.height(8.dp))
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.horizontalScroll(rememberScrollState())) {
    // The cash-on-delivery chip is drawn only when codEnabled is true.
    if (codEnabled) CatChip("货到付款", pay.value == "cod") { pay.value = "cod" }
    // The balance appears only with a non-empty token and a loaded balance. For example, a
    // logged-in user whose walletBalance is still null sees the plain label. Without a token,
    // tapping sets a hint in msg instead of selecting wallet.
    val wLabel = if (token.isEmpty()) "钱包余额" else if (walletBalance.value != null) "钱包余额（" + fmtGnf(walletBalance.value!!) + "）" else "钱包余额"
    CatChip(wLabel, pay.value == "wallet") { if (token.isEmpty()) msg.value = "登录后可用钱包余额付款（在“我的”里登录）" else pay.value = "wallet" }
  }
  if (token.isEmpty()) { Text("登录后可用钱包余额付款（在“我的”里登录）", color = mallMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
  // 费用拆解
  Spacer(Modifier.height(16.dp)); FormLabel("费用")
  Spacer(Modifier.height(4.dp))
  FeeRow("商品小计", fmtGnf(subtotal))
  // A fee of exactly 0 shows the free-delivery text instead of a formatted zero.
  FeeRow("配送费", if (deliveryFee == 0L) "免配送费" else fmtGnf(deliveryFee))
  // The discount line shows only while a coupon id above 0 is picked. For example, with a coupon
  // chosen and a discount of 0, the line reads as the threshold not met.
  if (couponId.value > 0) {
    FeeRow("优惠", if (discount > 0) "-" + fmtGnf(discount) else "未达到门槛")
  }
  HorizontalDivider(Modifier.padding(vertical = 4.dp), color = mallLine)
  // payTotal is shown as passed. This card does not add subtotal, fee and discount itself.
  FeeRow("应付", fmtGnf(payTotal), true)
  Text("会员价按你的等级在下单时自动计算，这里先按原价估算。", color = mallMuted, fontSize = 12.sp)
  Spacer(Modifier.height(12.dp)); MallInput(note.value, { note.value = it }, "备注（可选）", Modifier.fillMaxWidth())
  if (msg.value.isNotEmpty()) { Text(msg.value, color = Color(0xFFE0311B), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp)) }
  Spacer(Modifier.height(14.dp))
  // The button is disabled while busy is true, so further taps cannot launch another order until
  // busy is cleared.
  PrimaryBtn(if (busy.value) "提交中…" else "提交订单", modifier = Modifier.fillMaxWidth(), enabled = !busy.value, onClick = {
    if (name.value.isBlank()) { msg.value = "请先填名字" }
    else if (phone.value.isBlank()) { msg.value = "请先填电话（司机送货要打电话问路）" }
    else if (method.value == "delivery" && addr.value.isBlank()) { msg.value = "请先填收货地址" }
    else if (orderItems.isEmpty()) { msg.value = "购物车是空的" }
    else {
      // busy is set before the coroutine starts, so the button disables on the next frame. The
      // phone is written to prefs under "phone" before placeOrder runs, so it is kept whatever the
      // order's outcome.
      busy.value = true; msg.value = "正在下单…"; prefs.edit().putString("phone", phone.value).apply()
      scope.launch { placeOrder(orderItems, token, buyNow, cart, onSave, onClearBuyNow, name, phone, addr, method, pay, note, couponId, coLat, coLng, msg, done, busy) }
    }
  })
  // Clearing checkout closes this card. onClearBuyNow is called only when a buy-now item was
  // passed in.
  Spacer(Modifier.height(10.dp)); GhostBtn("返回购物车", modifier = Modifier.fillMaxWidth(), onClick = { checkout.value = false; if (buyNow != null) onClearBuyNow() })
}
// This spacer sits outside the card's Column and adds 16 dp below the card in the parent layout.
Spacer(Modifier.height(16.dp))
}

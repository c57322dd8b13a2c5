/*
 * Hosts the mall screen: a back row, the content of the chosen tab and a bottom bar that switches
 * tabs. One MallCart is built over the "zjyi_mall" prefs, and that same instance is passed to the
 * home, cart and orders tabs. The home tab can move to the cart by calling onGoCart. The selected
 * tab is a string key held with rememberSaveable, so it survives recreation such as a rotation.
 */
package com.valtanor.zjyi

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 商城：首页 / 购物车 / 订单 / 我的 四个页签，左上角回到翻译。 */
@Composable
fun MallScreen(onBack: () -> Unit, onStaff: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps one cart for as long as this screen stays composed.
    val cart = remember { MallCart(ctx.getSharedPreferences("zjyi_mall", Context.MODE_PRIVATE)) }
    var tab by rememberSaveable { mutableStateOf("home") }
    Column(Modifier.fillMaxSize().background(mallBg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹ 翻译", Modifier.clickable { onBack() }.padding(end = 12.dp), color = mallAccent, fontSize = 15.sp)
            Text("商城", color = mallText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Any key other than cart, orders or me falls through to home, including the starting
            // value "home".
            when (tab) {
                "cart" -> MallCartTab(cart)
                "orders" -> MallOrdersTab(cart)
                "me" -> MallMineTab(onStaff)
                else -> MallHomeTab(cart, onGoCart = { tab = "cart" })
            }
        }
        // Each entry is a key, a label and an icon. A tap sets tab, and the entry whose key
        // matches tab draws its label in the accent color.
        Row(Modifier.fillMaxWidth().background(Color.White).padding(vertical = 6.dp)) {
            listOf(Triple("home", "首页", R.drawable.ic_nav_home), Triple("cart", "购物车", R.drawable.ic_nav_cart),
                Triple("orders", "订单", R.drawable.ic_nav_orders), Triple("me", "我的", R.drawable.ic_nav_me)).forEach { (key, label, icon) ->
                Column(Modifier.weight(1f).clickable { tab = key }.padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Image(painterResource(icon), label, Modifier.size(22.dp))
                    Text(label, color = if (tab == key) mallAccent else mallMuted, fontSize = 11.sp)
                }
            }
        }
    }
}

/*
 * Builds the cart tab and its checkout. The tab loads the product list once to price rows by id,
 * and entering checkout loads the saved addresses, the coupons, the cash-on-delivery switch and
 * the wallet balance. Each recomposition recomputes the order lines, subtotal, delivery fee and
 * coupon discount from the cart and the remembered form state, then hands all of it to the summary
 * item. While shown, the order result and the map picker each replace the whole page; the picker
 * returns a tapped point through a JavaScript bridge.
 */
package com.valtanor.zjyi

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 送货满 100万 GNF 免配送费，否则 1万；自提免费。 */
fun deliveryFee(subtotal: Long, method: String): Long =
    if (method == "pickup" || subtotal >= 1_000_000) 0 else 10_000

/** 商城「购物车」页签：各行、合计、清空；去结算（或立即购买）时下面是结算，下单后显示订单号。 */
@Composable
fun MallCartTab(cart: MallCart) {
    val ctx = LocalContext.current
    // These mall prefs are the same store the mine tab uses for the token and phone.
    val prefs = remember { ctx.getSharedPreferences("zjyi_mall", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // The token is read straight from prefs on each recomposition rather than kept as state.
    val token = prefs.getString("token", "") ?: ""
    // Local shorthand for mutableStateOf. Every use is wrapped in remember, so the values survive
    // recomposition.
    fun <T> st(v: T) = mutableStateOf(v)
    val byId = remember { st(mapOf<String, MallProduct>()) }
    val savedAddrs = remember { st(listOf<JSONObject>()) }; val myCoupons = remember { st(listOf<JSONObject>()) }
    val name = remember { st("") }; val phone = remember { st(prefs.getString("phone", "") ?: "") }; val addr = remember { st("") }
    val coLat = remember { st<Double?>(null) }; val coLng = remember { st<Double?>(null) }
    val locText = remember { st("定位：还没定位（可选）") }; val showMap = remember { st(false) }
    val saveLabel = remember { st("") }; val saveDefault = remember { st(false) }; val msg = remember { st("") }
    val method = remember { st("delivery") }; val couponId = remember { st(0) }; val pay = remember { st("cod") }
    val walletBalance = remember { st<Long?>(null) }; val note = remember { st("") }; val busy = remember { st(false) }
    val done = remember { st<JSONObject?>(null) }; val codEnabled = remember { st(true) }
    // A granted permission starts locating, while a refusal only changes the hint text.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch { locateCart(ctx, coLat, coLng, locText) } else locText.value = "定位：没有定位权限，可以只填文字地址"
    }
    // Checkout shows either after the checkout flag is set or while a buy-now item exists.
    val inCheckout = cart.checkout.value || cart.buyNow != null
    LaunchedEffect(Unit) {
        // Products are keyed by id as a string to match CartItem.productId. A failed load leaves
        // the map empty, which prices every row at 0.
        byId.value = try { rows(MallApi.get("/api/mall/products"), "products").map(::mallProductOf).associateBy { it.id.toString() } } catch (e: Exception) { emptyMap() }
    }
    // 进结算时取地址库、我的券、是否可货到付款、钱包余额；哪个取不到就先空着
    LaunchedEffect(inCheckout) {
        if (inCheckout) {
            // Each lookup falls back to an empty object, so one failed call does not stop the
            // others.
            suspend fun get(path: String) = try { MallApi.get(path, token) } catch (e: Exception) { JSONObject() }
            val p = enc(phone.value)
            // When enc(phone) is empty, the saved addresses and coupons are not requested.
            if (p.isNotEmpty()) {
                savedAddrs.value = rows(get("/api/mall/addresses?customer_key=$p"), "addresses")
                myCoupons.value = rows(get("/api/mall/coupons/mine?phone=$p"), "coupons")
            }
            // If the setting is missing or the call fails, cash on delivery stays enabled.
            codEnabled.value = get("/api/mall/settings").optBoolean("cod_enabled", true)
            // The balance stays null unless the reply carries balance_gnf; a reply holding only
            // detail, for example, leaves it null.
            if (token.isNotEmpty()) get("/api/mall/me/wallet").let { if (it.has("balance_gnf")) walletBalance.value = it.optLong("balance_gnf") }
        }
    }
    cart.version // 行是原地改的：save() 加 version，这里读它好让整页重画
    // Going back from the result clears the result, the message, the chosen coupon and the
    // checkout flag. The return skips the rest of the page.
    done.value?.let { OrderDone(it) { done.value = null; msg.value = ""; couponId.value = 0; cart.checkout.value = false }; return }
    // The picker replaces the page until it sets showMap to false.
    if (showMap.value) { MapPicker(coLat, coLng, locText, showMap); return }
    // A copy is taken so that the rows drawn match the count given to items, even if cart.items
    // changes meanwhile.
    val items = cart.items.toList()
    val onSave = { cart.save() }
    // A buy-now item is ordered on its own and ignores the cart; otherwise only the checked rows
    // are ordered.
    val orderItems = cart.buyNow?.let { listOf(it) } ?: items.filter { it.checked }
    // Products not yet in byId count as 0. For example, 2 × 15_000 + 1 × 8_000 gives 38_000.
    val subtotal = orderItems.sumOf { (byId.value[it.productId]?.priceGnf ?: 0L) * it.qty }
    // A 999_999 GNF subtotal with delivery pays 10_000, while 1_000_000 or pickup pays 0.
    val fee = deliveryFee(subtotal, method.value)
    val coupon = myCoupons.value.firstOrNull { it.optInt("id") == couponId.value }
    // The coupon applies only once the subtotal reaches its threshold, so a threshold of 50_000
    // against a subtotal of 38_000 gives no discount.
    val discount = if (coupon != null && subtotal >= coupon.optLong("threshold_gnf")) coupon.optLong("discount_gnf") else 0L
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        val b = cart.buyNow
        if (b == null) {
            if (items.isEmpty()) item { Text("购物车是空的", Modifier.padding(vertical = 24.dp), color = mallMuted, fontSize = 14.sp) }
            items(items.size) { CartItemRow(it, items, byId.value, cart.items, onSave) }
            item { CartFooter(cart.checkout, cart.items, onSave, subtotal)(this) }
        } else item {
            // The product name stays blank until the product list has loaded.
            Text("立即购买：${byId.value[b.productId]?.nameZh ?: ""} × ${b.qty}", Modifier.padding(top = 12.dp), color = mallText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        if (inCheckout) item {
            // The amount to pay is subtotal plus fee minus discount, for example 38_000 + 10_000 -
            // 0 = 48_000.
            CartSummaryItem(token, subtotal, fee, discount, subtotal + fee - discount, orderItems, prefs, scope,
                b, cart.items, onSave, { cart.buyNow = null }, cart.checkout, savedAddrs, name, phone, addr,
                coLat, coLng, locText, ctx, permLauncher, showMap, saveLabel, saveDefault, msg,
                method, couponId, myCoupons, codEnabled.value, pay, walletBalance, note, busy, done)
        }
    }
}

/** 有定位权限就直接定位，没有就先申请（结果在 permLauncher 的回调里）。 */
fun startLocate(ctx: Context, scope: CoroutineScope, permLauncher: ManagedActivityResultLauncher<String, Boolean>,
                locText: MutableState<String>, coLat: MutableState<Double?>, coLng: MutableState<Double?>) {
    // With permission already granted, the hint changes at once and locating runs in the caller's
    // scope.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        locText.value = "定位中…"
        scope.launch { locateCart(ctx, coLat, coLng, locText) }
    } else permLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
}

/** 下单成功：订单号、应付、自提的取货码。 */
@Composable
private fun OrderDone(o: JSONObject, onBack: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(16.dp)).background(Color.White)
        .border(1.dp, mallLine, RoundedCornerShape(16.dp)).padding(16.dp)) {
        Text("下单成功", color = mallGreen, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        DetailInfoRow("订单号", o.optString("order_no"))
        DetailInfoRow("应付", fmtGnf(o.optLong("total_gnf")))
        // Only orders with a non-blank pickup_code show the pickup row.
        if (o.optString("pickup_code").isNotBlank()) DetailInfoRow("取货码", o.optString("pickup_code"))
        Text("可以在「订单」里看进度。", color = mallMuted, fontSize = 12.sp)
        PrimaryBtn("继续购物", Modifier.fillMaxWidth().padding(top = 12.dp)) { onBack() }
    }
}

/** 点地图交回坐标（网页里的 JS 调 Picker.pick）。 */
class MapPickBridge(private val onPick: (Double, Double) -> Unit) {
    /**
     * WebView calls JavaScript interface methods on a background thread, so onPick must not touch
     * UI state directly; MapPicker posts to the view for that.
     */
    @JavascriptInterface fun pick(lat: Double, lng: Double) = onPick(lat, lng)
}

/**
 * The coordinates are written straight into the script as the starting view at zoom 14. The click
 * handler calls the bridge registered under the name Picker, so the two names must match.
 */
private fun mapHtml(lat: Double, lng: Double) = """<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css"><script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
<style>html,body,#map{height:100%;margin:0}</style></head><body><div id="map"></div><script>
var m=L.map('map').setView([$lat,$lng],14);
L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19,attribution:'© OpenStreetMap'}).addTo(m);
m.on('click',function(e){Picker.pick(e.latlng.lat,e.latlng.lng)});
</script></body></html>"""

/** 地图选点：Leaflet 网页，点一下就把位置填回结算；网页没载入时提示只填文字地址。 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun MapPicker(coLat: MutableState<Double?>, coLng: MutableState<Double?>, locText: MutableState<String>, showMap: MutableState<Boolean>) {
    // This flag is passed to the page client, and while it is true a hint is shown above the map.
    val failed = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("在地图上点收货位置", Modifier.weight(1f), color = mallText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            GhostBtn("关闭") { showMap.value = false }
        }
        if (failed.value) Text("地图没载入，可以关掉只填文字地址", Modifier.padding(12.dp), color = Color(0xFFE0311B), fontSize = 13.sp)
        // The factory runs once when the view is created, so the starting position is read only at
        // that point.
        AndroidView({ c ->
            WebView(c).apply {
                settings.javaScriptEnabled = true
                webViewClient = MapPickerWebViewClient(failed)
                // post runs the writes on the UI thread. Closing the picker then returns to the
                // cart page with the new point filled in.
                addJavascriptInterface(MapPickBridge { lat, lng -> post {
                    coLat.value = lat; coLng.value = lng; locText.value = "📍 地图选点：$lat, $lng"; showMap.value = false
                } }, "Picker")
                // 没定位过就从科纳克里市中心开始
                loadDataWithBaseURL(MallApi.BASE, mapHtml(coLat.value ?: 9.5092, coLng.value ?: -13.7122), "text/html", "utf-8", null)
            }
        }, Modifier.weight(1f).fillMaxWidth())
    }
}

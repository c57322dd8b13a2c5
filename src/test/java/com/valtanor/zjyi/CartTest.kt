/*
 * Drives the shop's cart and checkout through the running app under Robolectric against a local
 * stub server. Each test seeds the cart as JSON in the "zjyi_mall" preferences, opens the cart
 * tab, taps and types through the Compose tree by visible text, and places at most one order. It
 * then checks three things: the order row the stub stored, the stub's other tables (stock,
 * coupons, wallet), and the cart JSON the app wrote back. Location and the map picker are faked
 * through Robolectric shadows of LocationManager, the activity and the WebView.
 */
package com.valtanor.zjyi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.valtanor.zjyi.stub.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class CartTest {
    /**
     * Started in the field initializer, so the stub is already serving when the rules below run
     * and the app starts.
     */
    private val stub = StubServer().start()
    /**
     * JUnit applies lower orders as outer rules, so Settle wraps the compose rule that launches
     * the app.
     */
    @get:Rule(order = 0) val settle = Settle()
    @get:Rule(order = 1) val compose = appRule()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("zjyi_mall", Context.MODE_PRIVATE)

    private fun seen(t: String, sub: Boolean = false) = waitFor { compose.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(t: String, sub: Boolean = false) { seen(t, sub); compose.onNodeWithText(t, substring = sub).performClick() }
    private fun type(hint: String, v: String) = compose.onNode(hasSetTextAction() and hasText(hint, substring = true)).performTextInput(v)
    /**
     * Encodes each saved line as product id, "x", quantity, plus "-" when unchecked; a line
     * without a "checked" key counts as checked. Example:
     * {"product_id":"3","qty":99,"checked":false} becomes "3x99-".
     */
    private fun savedCart() = JSONArray(prefs.getString("cart", "[]")).let { a -> (0 until a.length()).map { a.getJSONObject(it).run { "${getString("product_id")}x${getInt("qty")}${if (optBoolean("checked", true)) "" else "-"}" } } }
    private fun orders() = stub.store.table("orders")

    /** Opens the shop's cart tab with this cart and prefs, and waits for the rows. */
    private fun open(cart: String, vararg kv: Pair<String, String>) {
        // This apply is Kotlin's scope function on the editor, not Editor.apply(); commit() then
        // writes synchronously, so the app reads this cart when the tab opens.
        prefs.edit().putString("cart", cart).apply { kv.forEach { putString(it.first, it.second) } }.commit()
        tap("商城", true); tap("购物车")
        // Each cart row has one ＋ button, sold-out rows included, so the count matches the seeded
        // line count only once every row is drawn.
        waitFor { compose.onAllNodesWithText("＋").fetchSemanticsNodes().size == JSONArray(cart).length() }
    }

    /**
     * n is the orders table's size after this submit; every caller passes 3, counting the rows the
     * stub already holds. The new row is the last one.
     */
    private fun placed(n: Int): JSONObject { tap("提交订单"); waitFor { orders().size == n }; seen("下单成功"); return orders().last() }

    @Test fun linesAreCheckedDeletedChangedWithinStockAndCleared() {
        open("""[{"product_id":"1","qty":1},{"product_id":"2","qty":2},{"product_id":"3","qty":98},{"product_id":"4","qty":1}]""")
        seen("合计 1 095 000 GNF"); seen("已售罄")
        // Indexes follow the row order of the seeded cart until a line is removed.
        val plus = { i: Int -> compose.onAllNodesWithText("＋")[i] }
        plus(1).performClick(); plus(1).assertIsNotEnabled() // stock 3
        plus(2).performClick(); plus(2).assertIsNotEnabled() // stock 200: stops at 99
        plus(3).assertIsNotEnabled(); plus(0).assertIsEnabled()
        assertEquals(listOf("1x1", "2x3", "3x99", "4x1"), savedCart())
        compose.onAllNodesWithText("−")[0].performClick() // quantity 1: the line goes
        compose.onAllNodes(isToggleable())[1].performClick()
        seen("合计 90 000 GNF")
        // Unchecking leaves the line in the cart but drops it from the total.
        assertEquals(listOf("2x3", "3x99-", "4x1"), savedCart())
        compose.onAllNodesWithText("删除")[0].performClick()
        compose.onAllNodes(isToggleable())[2].performClick() // 全选
        seen("合计 1 020 000 GNF")
        assertEquals(listOf("3x99", "4x1"), savedCart())
        tap("清空购物车"); seen("购物车是空的")
        assertEquals(emptyList<String>(), savedCart())
    }

    @Test fun freeDeliveryFromOneMillionAndForPickup() {
        open("""[{"product_id":"5","qty":1},{"product_id":"3","qty":40}]""")
        // Subtotal is at least 1 000 000 here, so no delivery fee is charged.
        tap("去结算"); seen("免配送费")
        compose.onAllNodesWithText("−")[1].performClick()
        seen("10 000 GNF"); seen("1 000 000 GNF") // 990 000 + 10 000
        tap("到店自提（免配送费）"); seen("免配送费"); seen("990 000 GNF")
        // Product 3 goes back from 39 to 40, making the subtotal 1 000 000 again before switching
        // back to delivery.
        compose.onAllNodesWithText("＋")[1].performClick(); tap("送货上门")
        type("名字", "Awa"); type("电话", "621000000"); type("文字地址", "Kaloum")
        val o = placed(3)
        assertEquals(1_000_000L, o.getLong("subtotal_gnf")); assertEquals(0L, o.getLong("delivery_fee_gnf"))
        // The stock of 200 minus the 40 ordered leaves 160.
        assertEquals("delivery", o.getString("delivery_method")); assertEquals(160, stub.store.byId("products", 3)!!.getInt("stock"))
        tap("订单"); tap("查我的订单"); tap(o.getString("order_no")); seen("状态：", true)
        // Only pickup orders carry a pickup code, so a delivery order's detail shows none.
        compose.onNodeWithText("自提码", substring = true).assertDoesNotExist()
    }

    @Test fun savedAddressCouponAndWalletPlaceTheOrderAndClearTheCheckedLines() {
        stub.store.table("addresses").add(JSONObject("""{"id":1,"customer_key":"620000001","name":"Mamadou","phone":"621000000","address_text":"Corniche Nord","label":"家","is_default":1,"lat":9.6,"lng":-13.6}"""))
        val uc = JSONObject("""{"id":7,"coupon_id":1,"phone":"620000001","name_zh":"满50万减5万","threshold_gnf":500000,"discount_gnf":50000,"status":"unused"}""")
        stub.store.table("user_coupons").add(uc)
        // Maps the token "tok" to the account phone, so the prefs written by open() make the app
        // logged in.
        stub.store.sessions["tok"] = "620000001"
        val me = stub.store.customer("620000001")!!.put("wallet_gnf", 500_000)
        stub.store.settings.put("cod_enabled", false)
        open("""[{"product_id":"5","qty":1},{"product_id":"3","qty":2},{"product_id":"1","qty":1,"checked":false}]""", "token" to "tok", "phone" to "620000001")
        tap("去结算"); tap("Mamadou 621000000 · 默认") // another phone than the account's: the coupon still counts
        seen("📍 已定位（地址簿里的位置）")
        tap("满50万减5万"); seen("-50 000 GNF"); seen("580 000 GNF")
        waitFor { compose.onAllNodesWithText("货到付款").fetchSemanticsNodes().isEmpty() } // the server's setting
        tap("钱包余额", true)
        // The wallet's 500 000 is below the 558 000 total, so the stub refuses the order.
        tap("提交订单"); seen("下单失败：钱包余额不足")
        me.put("wallet_gnf", 600_000)
        val o = placed(3)
        // member prices: 大米 580 000, 辣条 9 000
        assertEquals(listOf(598_000L, 10_000L, 50_000L, 558_000L), listOf("subtotal_gnf", "delivery_fee_gnf", "discount_gnf", "total_gnf").map { o.getLong(it) })
        assertEquals("wallet", o.getString("payment_method")); assertEquals(9.6, o.getDouble("lat"), 0.0)
        assertEquals("Corniche Nord", o.getString("address_text")); assertEquals(7, o.getInt("coupon_id"))
        // 600 000 in the wallet − 558 000 paid = 42 000 left.
        assertEquals("used", uc.getString("status")); assertEquals(42_000L, me.getLong("wallet_gnf"))
        assertEquals(-558_000L, stub.store.table("wallet_tx").last().getLong("amount_gnf"))
        seen(o.getString("order_no"))
        assertEquals(listOf("1x1-"), savedCart())
        tap("我的"); seen("消费 · " + o.getString("order_no"))
    }

    @Test fun missingFieldsShowTheMessagesAndPickupCodOrders() {
        open("""[{"product_id":"2","qty":1}]""")
        tap("去结算")
        // Checks run in a fixed order (name, then phone, then address), and each tap reports only
        // the first missing field.
        tap("提交订单"); seen("请先填名字")
        type("名字", "Awa"); tap("提交订单"); seen("请先填电话（司机送货要打电话问路）")
        type("电话", "622000000"); tap("提交订单"); seen("请先填收货地址")
        // Pickup needs no address, so the third check no longer applies.
        tap("到店自提（免配送费）")
        val o = placed(3)
        assertEquals("pickup", o.getString("delivery_method")); assertEquals("cod", o.getString("payment_method"))
        assertEquals(20_000L, o.getLong("total_gnf")); assertTrue(o.getString("pickup_code").matches(Regex("\\d{4}")))
        // Ordering with a new phone leaves a customer whose password equals that phone, and the
        // app keeps the phone in prefs.
        seen("取货码"); assertEquals("622000000", stub.store.customer("622000000")!!.getString("password"))
        assertEquals("622000000", prefs.getString("phone", ""))
    }

    @Test fun buyNowOrdersOnlyThatItemAndClearsOnlyIt() {
        prefs.edit().putString("cart", """[{"product_id":"1","qty":2}]""").commit()
        tap("商城", true); seen("辣条")
        compose.onAllNodesWithText("辣条")[0].performClick(); seen("Bâtonnets épicés")
        // ＋ on the detail page raises the quantity from 1 to 2 before buying.
        tap("＋"); tap("立即购买")
        seen("立即购买：辣条 × 2"); seen("20 000 GNF")
        type("名字", "Awa"); type("电话", "623000000"); type("文字地址", "Kipé")
        val o = placed(3)
        assertEquals(1, o.getJSONArray("items").length()); assertEquals(3, o.getJSONArray("items").getJSONObject(0).getInt("product_id"))
        // Buy-now leaves the cart's own line untouched.
        assertEquals(listOf("1x2"), savedCart())
        tap("继续购物"); tap("去结算") // buy-now is over: checkout is of the cart's lines again
        seen("洗衣粉"); assertEquals(0, compose.onAllNodesWithText("立即购买", substring = true).fetchSemanticsNodes().size)
    }

    @Test fun grantedLocationFillsThePoint() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The accuracy of 12f is what the status line shows as 约12米.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 9.55; longitude = -13.67; accuracy = 12f; time = System.currentTimeMillis() })
        open("""[{"product_id":"1","qty":1}]""")
        tap("去结算"); tap("📍 重新定位"); seen("📍 已定位：9.55, -13.67（精度约12米）")
        type("名字", "Awa"); type("电话", "624000000"); type("文字地址", "Dixinn")
        assertEquals(9.55, placed(3).getDouble("lat"), 0.0)
    }

    @Test fun deniedLocationSaysSoAndATypedAddressStillOrders() {
        open("""[{"product_id":"1","qty":1}]""")
        tap("去结算"); tap("📍 重新定位")
        // Without a granted permission, tapping 重新定位 asks for it; the shadow records the request
        // so the test can answer it.
        val req = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, req.requestedPermissions[0])
        // Delivers the denial on the UI thread, as the framework would.
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        seen("定位：没有定位权限，可以只填文字地址")
        type("名字", "Awa"); type("电话", "625000000"); type("文字地址", "Ratoma")
        tap("保存到地址库"); seen("已保存到地址库"); seen("Awa 625000000")
        val o = placed(3)
        // With no location fix, the order is stored with a null lat and only the typed address.
        assertTrue(o.isNull("lat")); assertEquals("Ratoma", o.getString("address_text"))
    }

    @Test fun mapPickerHandsBackThePointOrSaysTheMapDidNotLoadAndASavedAddressWithoutOneClearsIt() {
        stub.store.table("addresses").add(JSONObject("""{"id":1,"customer_key":"626000000","name":"Awa","phone":"626000000","address_text":"Ratoma","label":"家","is_default":0}"""))
        open("""[{"product_id":"1","qty":1}]""", "phone" to "626000000")
        tap("去结算"); tap("🗺 地图选点"); seen("在地图上点收货位置")
        // Depth-first search of the view tree; returns the first WebView found.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val wv = find(compose.activity.window.decorView)!!
        // Fires the page-finished callback by hand, which makes the screen evaluate its map check
        // script.
        wv.webViewClient.onPageFinished(wv, MallApi.BASE)
        // The script result arrives JSON-encoded, hence the quoted string.
        shadowOf(wv).lastEvaluatedJavascriptCallback.onReceiveValue("\"undefined\"") // Leaflet missing
        seen("地图没载入，可以关掉只填文字地址")
        (shadowOf(wv).getJavascriptInterface("Picker") as MapPickBridge).pick(9.6, -13.6)
        seen("📍 地图选点：9.6, -13.6")
        // Picking a saved address that has no coordinates clears the picked point.
        tap("Awa 626000000"); seen("定位：还没定位（可选）")
        assertTrue(placed(3).isNull("lat"))                     // the picked point was for another place
    }
}

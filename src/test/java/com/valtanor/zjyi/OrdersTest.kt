/*
 * Tests the 订单 tab and the order detail against the stub server. Each test queries by phone, opens
 * one order by its number and checks the lines, totals, rider position and the actions offered.
 * The actions covered are status filter chips, cancelling with a wallet refund, a cancel refused
 * by the server, and reordering into the cart. Extra orders are copies of the stub's first seeded
 * order with a new number, status, payment method and age. The test can still change that stored
 * row after the app has read it.
 */
package com.valtanor.zjyi

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.valtanor.zjyi.stub.StubServer
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 订单页签与订单详情，从 MainActivity 打开商城走到桩服务器。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class OrdersTest {
    private val stub = StubServer().start()
    @get:Rule(order = 0) val settle = Settle()
    @get:Rule(order = 1) val compose = appRule()

    /**
     * A getter, so every use reads the stub's current orders table.
     */
    private val orders get() = stub.store.table("orders")
    private val seeded = listOf("ZJ20261201001", "ZJ20261210002")

    /** A copy of seeded order 1 (洗衣粉 × 2, 100 000 GNF) under another number, status and age. */
    private fun add(no: String, status: String, minutesAgo: Long = 0, pay: String = "cod") =
        stub.store.insert("orders", JSONObject(orders[0].toString()).put("order_no", no).put("status", status).put("payment_method", pay)
            .put("created_at", LocalDateTime.parse(stub.store.now()).minusMinutes(minutesAgo).toString()))

    /**
     * Checks without waiting; callers wrap it in waitFor.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun query(phone: String = "620000001") {
        compose.onNodeWithText("商城", substring = true).performClick()
        compose.onNodeWithText("订单").performClick()
        // The order query form has a single editable field, the phone.
        compose.onNode(hasSetTextAction()).performTextInput(phone)
        compose.onNodeWithText("查我的订单").performClick()
    }

    private fun open(no: String) {
        query(); waitFor { shown(no) }
        compose.onNodeWithText(no).performClick()
        waitFor { shown("状态：") }
    }

    /**
     * Scrolls first, because on this 1000dp-tall screen the action buttons can be off screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun listsAPhonesOrdersAndEachChipReloadsWithItsStatus() {
        add("ZJP1", "pending")
        query()
        val all = seeded + "ZJP1"
        waitFor { all.all(::shown) }
        // Querying also saves the phone in the app's prefs.
        assertEquals("620000001", compose.activity.getSharedPreferences("zjyi_mall", 0).getString("phone", ""))
        // Each chip should leave only its matching order on screen; 全部 (null) shows all three
        // again.
        for ((chip, only) in listOf("待支付" to "ZJP1", "配送中" to "ZJ20261210002", "已完成" to "ZJ20261201001", "全部" to null)) {
            compose.onAllNodesWithText(chip).onFirst().performClick()
            waitFor { all.all { shown(it) == (only == null || it == only) } }
        }
    }

    @Test fun aPhoneWithNoOrdersSaysSo() {
        query("629999999")
        waitFor { shown("还没有订单。") }
    }

    @Test fun detailShowsLinesTotalsPickupCodeAndTheRiderWithAMapLink() {
        orders[1].put("pickup_code", "4821").put("rider_lat", 9.52).put("rider_lng", -13.71)
            .put("rider_at", LocalDateTime.parse(stub.store.now()).minusMinutes(3).toString())
        open("ZJ20261210002")
        // Waits for the rider section to appear before checking every line at once.
        waitFor { shown("离你约") }
        listOf("辣条 × 5", "商品小计 50 000 GNF", "配送费 10 000 GNF", "合计 60 000 GNF", "自提码：4821", "状态：配送中",
            "离你约 1.1 公里，3 分钟前更新").forEach { compose.onNodeWithText(it).assertExists() }
        click("在地图中查看")
        val i = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The map link uses a geo URI whose query marks the same point as the rider's coordinates.
        assertEquals("geo:9.52,-13.71?q=9.52,-13.71", i.data.toString())
        // An order out for delivery offers neither reorder nor cancel.
        assertFalse(shown("再来一单") || shown("取消订单"))
        orders[1].put("rider_lat", 9.53)   // the rider moves on; 刷新位置 reloads through /api/mall/...
        click("刷新位置")
        waitFor { shown("离你约 2.2 公里") }
    }

    @Test fun cancelWithinTheWindowCancelsRefundsTheWalletAndReloads() {
        add("ZJC1", "pending", pay = "wallet")
        open("ZJC1")
        click("取消订单")
        waitFor { shown("订单已取消") && shown("状态：已取消") }
        compose.onNodeWithText("取消订单").assertDoesNotExist()
        // The refund returns the copied order's 100 000 to the wallet and records one refund
        // transaction.
        assertEquals(100000L, stub.store.customer("620000001")!!.optLong("wallet_gnf"))
        val tx = stub.store.table("wallet_tx").single()
        assertEquals("refund" to 100000L, tx.optString("type") to tx.optLong("amount_gnf"))
        click("‹ 返回")
        waitFor { shown("ZJC1") && shown("已取消") && !shown("待接单") } // the list is queried again
    }

    @Test fun noCancelAfterTheWindowNorOncePreparing() {
        // A pending order 31 minutes old is outside the cancel window, and a preparing order
        // cannot be cancelled at any age.
        add("ZJLATE", "pending", minutesAgo = 31)
        add("ZJPREP", "preparing")
        open("ZJLATE")
        compose.onNodeWithText("状态：待接单").assertExists()
        compose.onNodeWithText("取消订单").assertDoesNotExist()
        click("‹ 返回")
        compose.onNodeWithText("ZJPREP").performClick()
        waitFor { shown("状态：备货中") }
        compose.onNodeWithText("取消订单").assertDoesNotExist()
    }

    @Test fun aCancelRefusedByTheServerShowsWhyAndReloads() {
        val o = add("ZJC2", "accepted", pay = "wallet")
        open("ZJC2")
        o.put("status", "preparing")   // the shop starts preparing while the detail is open
        click("取消订单")
        // The server refuses the cancel, and the detail reloads to show the new status.
        waitFor { shown("不能取消") && shown("状态：备货中") }
        compose.onNodeWithText("取消订单").assertDoesNotExist()
        // A refused cancel gives no refund.
        assertEquals(0L, stub.store.customer("620000001")!!.optLong("wallet_gnf"))
    }

    @Test fun reorderPutsACompletedOrdersLinesBackIntoTheCart() {
        open("ZJ20261201001")
        click("再来一单")
        waitFor { shown("已加入购物车") }
        val cart = JSONArray(compose.activity.getSharedPreferences("zjyi_mall", 0).getString("cart", "[]")).getJSONObject(0)
        // The completed seeded order's line, product 1 × 2, is back in the saved cart.
        assertEquals("1" to 2, cart.getString("product_id") to cart.getInt("qty"))
        // A completed order shows no rider section.
        assertFalse(shown("骑手位置"))
    }
}

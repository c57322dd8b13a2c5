/*
 * Tests the 我的 (account) tab against the stub server. They cover registering, logging in and out,
 * changing the password, daily check-in, claiming coupons, redeeming points and managing
 * addresses. Each test logs in through the form, taps by visible text, and then checks both the
 * screen and the stub's stored rows. The seeded customer 620000001 is read live from the stub, so
 * the test can change its points or wallet between taps and the next request sees the new value.
 */
package com.valtanor.zjyi

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.valtanor.zjyi.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MineTest {
    private val stub = StubServer().start()
    @get:Rule(order = 0) val settle = Settle()
    @get:Rule(order = 1) val compose = appRule()

    /**
     * A getter, so each use fetches the stub's current row for the seeded customer.
     */
    private val seed get() = stub.store.customer("620000001")!!
    private fun openMine() {
        compose.onNodeWithText("商城", substring = true).performClick()
        compose.onNodeWithText("我的").performClick()
    }
    /**
     * Waits until at least i+1 nodes carry this exact text, then scrolls the chosen one into view
     * before clicking it.
     */
    private fun click(text: String, i: Int = 0) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size > i }
        compose.onAllNodesWithText(text)[i].performScrollTo().performClick()
    }
    /**
     * Fields are counted in screen order, so an index's meaning depends on which form is shown: on
     * the login form 0 is the phone and 1 the password.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i].performScrollTo()
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun shows(text: String) = compose.waitUntil(10_000) { count(text) > 0 }
    private fun gone(text: String) = compose.waitUntil(10_000) { count(text) == 0 }
    private fun login(phone: String, pwd: String) {
        field(0).performTextInput(phone); field(1).performTextInput(pwd); click("登录")
    }

    @Test fun registerLogoutAndLoginShowTheAccount() {
        openMine()
        field(0).performTextInput("620000009"); field(1).performTextInput("secret1"); click("注册")
        shows("已登录：620000009")
        click("退出")
        shows("登录后，这里会显示")
        // Logging out ends the session on the server too.
        waitFor { stub.store.sessions.isEmpty() }
        // 一个手机号只能注册一次
        click("注册")
        shows("注册失败：手机号已注册")
        click("登录")
        shows("登录成功"); shows("等级：普通会员"); shows("我的推荐码：ZJ0002"); shows("我的钱包")
    }

    @Test fun wrongPasswordFailsAndThePhonePasswordWarnsAndShowsTheWallet() {
        // 下过单的客户（620000001）：密码是手机号，有改密码提醒；钱包显示余额和流水
        seed.put("wallet_gnf", 5000)
        stub.store.table("wallet_tx").add(JSONObject().put("phone", "620000001").put("type", "refund").put("amount_gnf", 5000).put("order_no", "ZJ9"))
        openMine()
        login("620000001", "nope")
        shows("登录失败：手机号或密码不对")
        // The seeded customer's password is its own phone number, which is what triggers the 初始密码
        // warning.
        field(1).performTextReplacement("620000001"); click("登录")
        shows("你还在用初始密码"); shows("退款退回 · ZJ9"); shows("余额 " + fmtGnf(5000))
    }

    @Test fun passwordChangeNeedsTheOldOneAndSixCharacters() {
        openMine(); login("620000001", "620000001")
        shows("你还在用初始密码")
        click("修改密码")
        // On the change-password form, field 0 is the old password and field 1 the new one.
        field(0).performTextInput("wrong"); field(1).performTextInput("newpass1"); click("确认修改")
        shows("修改失败：旧密码不对")
        // The old password is now right, but "123" is under the six-character minimum.
        field(0).performTextReplacement("620000001"); field(1).performTextReplacement("123"); click("确认修改")
        shows("修改失败：新密码至少 6 位")
        field(1).performTextReplacement("newpass1"); click("确认修改")
        shows("密码已修改"); gone("你还在用初始密码")
        // The stub now stores the new password.
        assertEquals("newpass1", seed.optString("password"))
    }

    @Test fun checkInOnceADay() {
        openMine(); login("620000001", "620000001")
        click("每日签到（+10 积分）")
        shows("签到成功 +10 积分"); shows("每日签到 +10 分")
        click("每日签到（+10 积分）")
        // A second check-in on the same day is refused, so the points stay at 10 and the log keeps
        // one row.
        shows("签到失败")
        assertEquals(10, seed.optInt("points"))
        assertEquals(1, stub.store.table("points_log").size)
    }

    @Test fun couponClaimedOnceAndNotificationsOpen() {
        openMine(); login("620000001", "620000001")
        click("领券")
        shows("领取成功")
        shows("满50万减5万（满 500 000 GNF 减 50 000 GNF）· unused")   // now under my coupons
        assertEquals("620000001", stub.store.table("user_coupons").single().optString("phone"))
        click("领券")
        // A second claim of the same coupon is refused and adds no row.
        shows("领取失败")
        assertEquals(1, stub.store.table("user_coupons").size)
        // Only the successful claim took one from the coupon's stock.
        assertEquals(99, stub.store.byId("coupons", 1)!!.optInt("stock"))
        click("展开")
        shows("欢迎 新店开张")
    }

    @Test fun redeemNeedsPointsAndStock() {
        openMine(); login("620000001", "620000001")
        click("兑换")
        shows("兑换失败")
        val item = stub.store.byId("points_mall", 1)!!
        assertEquals(5, item.optInt("stock"))
        seed.put("points", 150)
        click("兑换")
        // The item costs 100 points: 150 − 100 = 50, and its stock drops from 5 to 4.
        shows("兑换成功"); shows("兑换 辣条一包 -100 分")
        assertEquals(50, seed.optInt("points")); assertEquals(4, item.optInt("stock"))
        // Enough points now, but no stock left, so the redemption fails and no points are taken.
        seed.put("points", 500); item.put("stock", 0)
        click("兑换")
        shows("兑换失败")
        assertEquals(500, seed.optInt("points"))
    }

    @Test fun addressAddedLocatedSetDefaultAndDeleted() {
        stub.store.insert("addresses", JSONObject().put("customer_key", "620000001").put("name", "Awa").put("phone", "620000002")
            .put("address_text", "Corniche").put("is_default", 1))
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Unlike CartTest, this sets a last known location rather than simulating a new fix.
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 9.5; longitude = -13.7; time = System.currentTimeMillis() })
        openMine(); login("620000001", "620000001")
        shows("Awa 620000002 · 默认")
        // 登录后第 0-3 个输入框：名字、电话、文字地址、标签
        field(0).performTextInput("Moussa"); field(1).performTextInput("620000003"); field(2).performTextInput("Kaloum")
        click("自动定位")
        shows("已定位：9.5, -13.7")
        click("保存新地址")
        shows("地址已保存"); shows("Moussa 620000003")
        assertEquals(9.5, stub.store.table("addresses").last().optDouble("lat"), 0.0)
        click("设为默认")
        // Making the new address default removes the mark from the old one.
        shows("Moussa 620000003 · 默认"); gone("Awa 620000002 · 默认")
        click("删除", 0)
        gone("Corniche")
        // Only the new address is left in the stub.
        assertEquals(listOf("Kaloum"), stub.store.table("addresses").map { it.optString("address_text") })
    }

    @Test fun staffEntryOpensStaffPrinting() {
        openMine()
        click("店员打印")
        // Passes once no "‹ 翻译" node remains within 5 seconds.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("‹ 翻译").fetchSemanticsNodes().isEmpty() }
    }
}

/*
 * Walks the shop from its bottom tab through the home list, search, categories and product detail,
 * running against a fresh stub server whose product, order and review tables the tests edit or
 * read. The helpers wait instead of assuming. see() polls for text, scrollTo() keeps retrying a
 * scroll of the screen's vertical list until the node exists, and cart() reads the cart straight
 * from shared preferences, so assertions check what was stored and not what is drawn.
 * ShopRulesTest calls priceText and submitReview directly, without driving the screens, to pin
 * their outputs.
 */
package com.valtanor.zjyi

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.valtanor.zjyi.stub.StubServer
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Shop home and product detail, from MainActivity on the stub server. */
@RunWith(RobolectricTestRunner::class)
class ShopHomeTest {
    private val stub = StubServer().start()
    @get:Rule(order = 0) val settle = Settle()
    @get:Rule(order = 1) val compose = appRule()

    /**
     * The first node with a vertical scroll range is taken as the screen's list, and it is looked
     * up again on every use because the list recomposes as data loads.
     */
    private val list get() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))[0]
    /** Scrolls the screen's list until a node with this text shows (it may still be loading). */
    private fun scrollTo(text: String) =
        compose.waitUntil(5000) { runCatching { list.performScrollToNode(hasText(text, substring = true)) }.isSuccess }
    private fun see(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The cart is a JSON array stored under the key cart; a missing key reads as an empty array,
     * so length() is 0 before any add.
     */
    private fun cart() = JSONArray(compose.activity.getSharedPreferences("zjyi_mall", 0).getString("cart", "[]"))
    private fun openShop() { compose.onNodeWithText("商城", substring = true).performClick(); see("新店开张") }
    private fun openProduct(name: String, fr: String) {
        // Opens the first match, since a name can appear in several sections, then waits for the
        // given French text as a sign that the detail has loaded.
        openShop(); scrollTo(name); compose.onAllNodesWithText(name)[0].performClick(); see(fr)
    }

    @Test fun homeShowsPromosAnnouncementsCategoriesFeaturedAndGridWithQuickAdd() {
        // Copies product 5's row under a new Chinese name; the copy becomes id 6, which is later
        // checked as the cart's product_id.
        stub.store.insert("products", JSONObject(stub.store.byId("products", 5).toString()).put("name_zh", "绿豆")) // id 6: the last row has two cards
        openShop()
        scrollTo("配送时间")
        listOf("日用", "零食", "熟食", "办公").forEach { scrollTo(it) }
        scrollTo("精选推荐")
        compose.onAllNodesWithText("辣条")[0].assertExists()
        scrollTo("绿豆"); repeat(3) { list.performTouchInput { swipeUp() } } // to the end: the right-hand ＋ lies clear of 回到顶部
        // The last ＋ in the tree is the quick-add of the card at the end of the grid, which is
        // product 6.
        compose.onAllNodesWithText("＋").onLast().performClick()
        assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast())
        // product_id is kept as a string in the stored cart.
        assertEquals("6", cart().getJSONObject(0).getString("product_id"))
        compose.onNodeWithContentDescription("回到顶部").performClick()
        see("新店开张")
        compose.onNodeWithText("新店开张").performClick()
        val i = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        // Tapping the promo opens its link with an ACTION_VIEW intent instead of showing a screen
        // in the app.
        assertEquals("https://www.shop.example/promo/1", i.dataString)
    }

    @Test fun searchWithNoMatchAndEmptyCategoryShowTheirTexts() {
        openShop()
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        scrollTo("没有找到商品，换个关键词试试。")
        // The category's text comes first even while a search is entered.
        scrollTo("办公"); compose.onNodeWithText("办公").performClick()
        scrollTo("该分类商品筹备中，敬请期待")
    }

    @Test fun detailKeepsQuantityWithinStockAndReachesTheCart() {
        // The member price is set to 20 000, equal to the unit price implied by the 60 000 total
        // for three, so no member-price badge is drawn.
        stub.store.byId("products", 2)!!.put("member_price_gnf", 20000) // not below the price: no badge
        openProduct("牙膏", "Dentifrice")
        compose.onNodeWithText("会员价", substring = true).assertDoesNotExist()
        scrollTo("合计")
        repeat(5) { compose.onNodeWithText("＋").performClick() }
        // The five taps stop at the stock of 3, giving 3 × 20 000 = 60 000.
        compose.onNodeWithText("合计 60 000 GNF").assertExists() // stock 3
        compose.onNodeWithText("加入购物车").performClick()
        // Adding the same product a second time keeps one cart line, and its qty stays 3.
        compose.onNodeWithText("加入购物车").performClick()
        assertEquals(1, cart().length())
        assertEquals(3, cart().getJSONObject(0).getInt("qty"))
        // Five taps down stop at 1, so the total falls to 20 000.
        repeat(5) { compose.onNodeWithText("−").performClick() }
        compose.onNodeWithText("合计 20 000 GNF").assertExists()
        compose.onNodeWithText("立即购买").performClick()
        compose.onNodeWithText("菜品参考").assertDoesNotExist() // now on the cart tab's checkout, of that item alone
        compose.waitUntil(10_000) { compose.onAllNodesWithText("30 000 GNF").fetchSemanticsNodes().isNotEmpty() } // 20 000 + delivery
        // Buying now adds no second line to the cart.
        assertEquals(1, cart().length())
    }

    @Test fun soldOutMadeProductCannotBeAdded() {
        openProduct("卤豆干", "Tofu séché")
        compose.onNodeWithText("现做").assertExists()
        compose.onNodeWithText("福瑞祥").assertExists()
        scrollTo("已售罄")
        // Both buttons do nothing for a sold-out item: the cart stays empty and the detail stays
        // open.
        compose.onNodeWithText("加入购物车").performClick()
        compose.onNodeWithText("立即购买").performClick()
        assertEquals(0, cart().length())
        compose.onNodeWithText("Tofu séché").assertExists()
    }

    @Test fun reviewNeedsAPickedCompletedOrderAndIsListed() {
        // Reviews are tied to this stored phone, and commit() writes it at once, before the screen
        // reads it.
        compose.activity.getSharedPreferences("zjyi_mall", 0).edit().putString("phone", "620000001").commit()
        openProduct("洗衣粉", "Lessive")
        compose.onNodeWithText("会员价 42 000 GNF").assertExists()
        scrollTo("提交评价")
        compose.onNodeWithText("ZJ20261210002").assertDoesNotExist() // still delivering
        compose.onNodeWithText("提交评价").performClick()
        // Submitting with no order picked only shows a prompt.
        see("先选一个订单")
        compose.onNodeWithText("ZJ20261201001").performClick()
        // The fourth star, at index 3, gives a rating of 4.
        compose.onAllNodesWithText("★")[3].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("很好用")
        compose.onNodeWithText("提交评价").performClick()
        scrollTo("4★ 很好用")
        // With one review of 4, the average reads 4.0.
        compose.onNodeWithText("商品评价 4.0").assertExists()
        val r = stub.store.table("reviews").single()
        // The stored review links product 1, order 1 and the phone from preferences.
        assertEquals(listOf(1, 1, "620000001"), listOf(r.getInt("product_id"), r.getInt("order_id"), r.getString("phone")))
    }
}

/** Rules the shop rests on: the price text, and submitReview against the server's order check. */
@RunWith(RobolectricTestRunner::class)
class ShopRulesTest {
    private val stub = StubServer().start()

    @get:Rule val settle = Settle()   // the test writes Compose state outside a composition

    @Test fun priceText() {
        val p = MallProduct(1, "大米", "", "", "", 600000, 580000, "袋", 1, 1, "", emptyList())
        // The price gets its thousands split by spaces and the unit after a slash, so 600000 with
        // 袋 gives 600 000 GNF / 袋.
        assertEquals("600 000 GNF / 袋", priceText(p))
        // An empty unit drops the slash part.
        assertEquals("600 000 GNF", priceText(p.copy(unit = "")))
        // A zero price shows the locked text instead of a number.
        assertEquals("价格未解锁", priceText(p.copy(priceGnf = 0)))
    }

    @Test fun submitReviewNeedsACompletedOrderOfThatPhoneWithTheProduct() = runBlocking {
        val msg = mutableStateOf(""); val reviews = mutableStateOf(listOf<JSONObject>())
        val avg = mutableStateOf(""); val done = mutableStateOf(listOf<JSONObject>())
        // coroutineScope waits for the work that submitReview starts in this scope, so msg holds
        // its final value once submit returns.
        suspend fun submit(product: Int, phone: String, order: Int?) = coroutineScope {
            submitReview(product, phone, mutableStateOf(order), mutableStateOf(5), mutableStateOf("好"), msg, this, reviews, avg, done)
        }
        // All four of these submissions are refused with the same message; they include an order
        // that is still delivering and a null order.
        for ((product, phone, order) in listOf(Triple(3, "620000001", 2), Triple(3, "620000001", 1),
            Triple(1, "620000009", 1), Triple(1, "620000001", null))) {
            submit(product, phone, order)
            assertEquals("提交失败，请稍后再试", msg.value)
        }
        // This is the one accepted case: product 1, order 1 and the matching phone.
        submit(1, "620000001", 1)
        assertEquals("评价已提交，谢谢！", msg.value)
        // The review list and the done list each hold one entry, and the average of a single 5 is
        // 5.0.
        assertEquals(listOf(1, 1), listOf(reviews.value.size, done.value.size))
        assertEquals("5.0", avg.value)
    }
}

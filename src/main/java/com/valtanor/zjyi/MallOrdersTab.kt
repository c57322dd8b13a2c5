/*
 * Shows the mall orders for one phone number as a list, or shows one order's detail in its place
 * while detailId holds an id. The tab keeps its state as separate MutableStates. It passes them to
 * OrdersViewItem for the header and to load for fetching, and load writes the fetched list back
 * into orders, which recomposes the LazyColumn. Leaving the detail clears detailId and fetches
 * again with the same phone and filter, but only once at least one load has finished.
 */
package com.valtanor.zjyi

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 商城「订单」页签：按手机号查订单、按状态筛选，点一单看详情（返回时回到列表，查过的再查一次）。 */
@Composable
fun MallOrdersTab(cart: MallCart) {
    val ctx = LocalContext.current
    // This is the same prefs file MallScreen builds its cart on. load stores the last phone here
    // under "phone", so the field opens with it filled in.
    val prefs = remember { ctx.getSharedPreferences("zjyi_mall", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf(prefs.getString("phone", "") ?: "") }
    val loading = remember { mutableStateOf(false) }
    val filter = remember { mutableStateOf("all") }
    val orders = remember { mutableStateOf(listOf<MallOrder>()) }
    val loaded = remember { mutableStateOf(false) }
    val detailId = remember { mutableStateOf<Int?>(null) }
    val view = remember { OrdersViewItem(prefs, scope, phone, loading, filter, orders, loaded) }
    val id = detailId.value
    // The early return puts the detail in place of the whole list, and nothing below it runs while
    // an id is set.
    if (id != null) { OrderDetailView(id, phone.value, cart) {
        detailId.value = null
        if (loaded.value) load(prefs, scope, phone, loading, filter, orders, loaded)
    }; return }
    val items = orders.value
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        item { Column { view.Content() } }
        // The key selector passed is the order id, so a refetch keeps row identity for orders that
        // are still in the list.
        items(items.size, OrdersItemsKey({ it.id }, items), OrdersItemsContentType(OrdersItemsNoContentType, items)) {
            OrdersItemContent(items, it, detailId, orderStatusText)
        }
    }
}

/** 查这个手机号的订单（filter 为状态，"all" 为全部）；手机号记在 prefs，下次打开还在。 */
fun load(prefs: SharedPreferences, scope: CoroutineScope, phone: MutableState<String>, loading: MutableState<Boolean>,
         filter: MutableState<String>, orders: MutableState<List<MallOrder>>, loaded: MutableState<Boolean>) {
    // The phone is saved before the request, so it is kept even when the request fails.
    prefs.edit().putString("phone", phone.value).apply()
    loading.value = true
    scope.launch {
        val a = try {
            MallApi.get("/api/mall/orders?phone=" + enc(phone.value) + "&status=" + enc(filter.value)).optJSONArray("orders")
        } catch (e: Exception) { null }
        // An exception, or a reply with no orders array, leaves a null here and maps to an empty
        // list. loading is still cleared and loaded set, so a failed query looks like a query with
        // no orders. A blank pickup_code becomes null.
        orders.value = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }.map {
            MallOrder(it.optInt("id"), it.optString("order_no"), it.optString("status"), it.optLong("total_gnf"), it.optString("created_at"),
                it.optInt("items_count"), it.optString("pickup_code").ifEmpty { null }, it.optString("payment_method"), it.optString("delivery_method"))
        }
        loading.value = false
        loaded.value = true
    }
}

/*
 * Renders the 待付款 chip, passing true only while filter equals pending_payment; tapping it sets
 * that filter, then calls load with the shared states.
 */
package com.valtanor.zjyi

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.OrdersPendingFilterChip(prefs: SharedPreferences, scope: CoroutineScope, filter: MutableState<String>, phone: MutableState<String>, loading: MutableState<Boolean>, orders: MutableState<List<MallOrder>>, loaded: MutableState<Boolean>) {
    // The filter value is written before load is called, so load sees pending_payment through the
    // shared state.
    CatChip("待付款", filter.value == "pending_payment", { filter.value = "pending_payment"; load(prefs, scope, phone, loading, filter, orders, loaded) })
}

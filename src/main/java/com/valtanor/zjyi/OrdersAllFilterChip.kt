/*
 * Renders the 全部 chip, passing true only while filter is empty; tapping it clears filter, then
 * calls load with the shared order states.
 */
package com.valtanor.zjyi

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.OrdersAllFilterChip(prefs: SharedPreferences, scope: CoroutineScope, filter: MutableState<String>, phone: MutableState<String>, loading: MutableState<Boolean>, orders: MutableState<List<MallOrder>>, loaded: MutableState<Boolean>) {
    // Filter is cleared before load runs, so load receives the state already set to empty.
    CatChip("全部", filter.value == "", { filter.value = ""; load(prefs, scope, phone, loading, filter, orders, loaded) })
}

/*
 * Packs every input of the mall's lazy list into one object: state holders, prices, cart,
 * preferences, launcher and plain values. When it is invoked on a LazyListScope, it hands all of
 * them, plus that scope, to buildMallNativeLazyContent. The MutableState fields are shared
 * references, so writes through them reach everyone holding the same state. The Long, String and
 * Boolean fields are fixed when the object is built, so new values need a new instance.
 */
package com.valtanor.zjyi

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * As a Function1<LazyListScope, Unit>, an instance can be passed where a LazyListScope.() -> Unit
 * content lambda is expected, because Kotlin treats those function types as interchangeable.
 */
class MallNativeLazyContent(
    private val products: List<MallProduct>,
    private val expanded: MutableState<Boolean>,
    private val prices: Map<String, Long>,
    private val onOpen: () -> Unit,
    private val amount: Long,
    private val label: String,
    private val fee: Long,
    private val freeThreshold: Long,
    private val limit: Long,
    private val cart: MutableList<CartItem>,
    private val prefs: SharedPreferences,
    private val coroutineScope: CoroutineScope,
    private val item: CartItem,
    private val onClear: () -> Unit,
    private val cartVisible: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val selectedTab: MutableState<String>,
    private val sheetVisible: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val checkoutVisible: MutableState<Boolean>,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val addressState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val payState: MutableState<String>,
    private val couponState: MutableState<String>,
    private val couponMessage: MutableState<String>,
    private val enabled: Boolean,
    private val sortState: MutableState<String>,
    private val filterState: MutableState<String>,
    private val pageState: MutableState<Int>,
    private val errorState: MutableState<String>,
    private val busyState: MutableState<String>
) : Function1<LazyListScope, Unit> {
    // Arguments are positional and many share a type, such as the MutableState<String> fields. A
    // reordering here or in the callee can therefore still compile while wiring the wrong state.
    // The scope always goes last.
    override fun invoke(p1: LazyListScope) {
        buildMallNativeLazyContent(
            products,
            expanded,
            prices,
            onOpen,
            amount,
            label,
            fee,
            freeThreshold,
            limit,
            cart,
            prefs,
            coroutineScope,
            item,
            onClear,
            cartVisible,
            query,
            selectedTab,
            sheetVisible,
            message,
            loading,
            checkoutVisible,
            context,
            launcher,
            addressState,
            phoneState,
            nameState,
            noteState,
            payState,
            couponState,
            couponMessage,
            enabled,
            sortState,
            filterState,
            pageState,
            errorState,
            busyState,
            p1
        )
    }
}

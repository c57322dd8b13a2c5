/*
 * Reads the current token value and asks PrintApi for recent orders.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState

internal fun printRootRecentOrders(token: MutableState<String>) =
    PrintApi.recentOrders(token.value)

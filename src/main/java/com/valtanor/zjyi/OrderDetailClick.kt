/*
 * Click handler that copies the given order's id into the shared detail-id state.
 */
package com.valtanor.zjyi

import androidx.compose.runtime.MutableState

internal class OrderDetailClick(
    private val order: MallOrder,
    private val detailId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        detailId.value = order.id
    }
}

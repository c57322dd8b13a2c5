/*
 * Adds one to an item's quantity, capped at min(99, stock); at the cap onSave is skipped.
 */
package com.valtanor.zjyi

private class CartIncrementHandler(
    private val item: CartItem,
    private val product: MallProduct,
    private val onSave: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        if (item.qty < minOf(99, product.stock)) {
            item.qty++
            onSave()
        }
    }
}

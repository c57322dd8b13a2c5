/*
 * Decrements an item's quantity, removing it instead at qty one or below, then calls onSave.
 */
package com.valtanor.zjyi

private class CartDecrementHandler(
    private val item: CartItem,
    private val cart: MutableList<CartItem>,
    private val onSave: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        if (item.qty <= 1) cart.remove(item) else item.qty--
        onSave()
    }
}

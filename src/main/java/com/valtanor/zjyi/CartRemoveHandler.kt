/*
 * Removes one item from the shared cart list, then calls onSave.
 */
package com.valtanor.zjyi

private class CartRemoveHandler(
    private val cart: MutableList<CartItem>,
    private val item: CartItem,
    private val onSave: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        cart.remove(item)
        onSave()
    }
}

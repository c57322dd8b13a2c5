/*
 * Sets one cart item's checked flag from a toggle, then calls onSave.
 */
package com.valtanor.zjyi

private class CartCheckedHandler(
    private val item: CartItem,
    private val onSave: () -> Unit
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        item.checked = checked
        onSave()
    }
}

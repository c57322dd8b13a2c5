/*
 * Maps a list index to the key its item's function produces.
 */
package com.valtanor.zjyi

class MallShopItemsKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

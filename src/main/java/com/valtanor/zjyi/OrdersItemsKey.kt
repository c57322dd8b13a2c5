package com.valtanor.zjyi

/** Maps a list index to the key of the order at that index. */
class OrdersItemsKey(
    private val key: (MallOrder) -> Int,
    private val items: List<MallOrder>,
) : (Int) -> Int {
    /**
     * index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Int {
        return key(items[index])
    }
}

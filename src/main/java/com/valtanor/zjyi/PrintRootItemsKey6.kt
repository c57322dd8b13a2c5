package com.valtanor.zjyi

/** Maps an item index to the key of the item at that index. */
class PrintRootItemsKey6(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * Index must lie within items; the key comes from that item.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

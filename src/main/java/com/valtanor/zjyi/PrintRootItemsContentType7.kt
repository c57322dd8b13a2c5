package com.valtanor.zjyi

/** Maps an item index to the content type of the item at that index. */
class PrintRootItemsContentType7(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Index must lie within items; the type comes from that item.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

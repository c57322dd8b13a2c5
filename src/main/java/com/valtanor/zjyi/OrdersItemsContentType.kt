package com.valtanor.zjyi

/** Maps a list index to the content type of the order at that index. */
class OrdersItemsContentType(
    private val contentType: (MallOrder) -> Any?,
    private val items: List<MallOrder>,
) : (Int) -> Any? {
    /**
     * Same index rule as the key lookup; the result is whatever contentType returns, null
     * included.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

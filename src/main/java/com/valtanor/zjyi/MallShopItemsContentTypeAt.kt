/*
 * Wraps a per-item content-type function as a lookup by position in the list.
 */
package com.valtanor.zjyi

class MallShopItemsContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

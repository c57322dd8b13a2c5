/*
 * Maps an index to the contentType result for that item.
 */
package com.valtanor.zjyi

class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(value: Int): Any? = contentType(items[value])
}

/*
 * Turns a per-item content-type function into a lookup by index over a fixed list.
 */
package com.valtanor.zjyi

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

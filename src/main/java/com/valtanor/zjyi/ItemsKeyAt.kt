/*
 * Maps an index to the key result for that item.
 */
package com.valtanor.zjyi

class ItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(value: Int): Any? = key(items[value])
}

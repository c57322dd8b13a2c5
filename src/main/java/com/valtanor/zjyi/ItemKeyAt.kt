/*
 * Turns a per-item key function into a lookup by index over a fixed list.
 */
package com.valtanor.zjyi

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

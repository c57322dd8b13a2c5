/*
 * A key function that ignores its item and returns null for every item.
 */
package com.valtanor.zjyi

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

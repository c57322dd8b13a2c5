/*
 * Turns an item key function into a lookup by index.
 */
package com.valtanor.zjyi

class ItemKeyLambda(private val key: (HistoryStore.Item) -> Any, private val items: List<HistoryStore.Item>) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}

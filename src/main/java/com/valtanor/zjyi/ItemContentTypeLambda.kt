/*
 * Turns an item content-type function into a lookup by list index.
 */
package com.valtanor.zjyi

class ItemContentTypeLambda(private val contentType: (HistoryStore.Item) -> Any?, private val items: List<HistoryStore.Item>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

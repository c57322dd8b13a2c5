/*
 * Content-type function that ignores its item and always returns null.
 */
package com.valtanor.zjyi

internal object MallShopItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

package com.valtanor.zjyi

/** Default content type for order list items: none. */
object OrdersItemsNoContentType : (Any?) -> Void? {
    /**
     * The Void? return type admits only null, so every item gets the same null value.
     */
    override fun invoke(item: Any?) = null
}

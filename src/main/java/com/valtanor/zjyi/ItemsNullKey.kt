/*
 * Key function that ignores its argument and always returns null.
 */
package com.valtanor.zjyi

object ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}

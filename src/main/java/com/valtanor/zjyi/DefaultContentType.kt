/*
 * Maps any item to null, giving every item no content type.
 */
package com.valtanor.zjyi

object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

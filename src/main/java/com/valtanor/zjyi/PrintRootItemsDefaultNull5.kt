package com.valtanor.zjyi

/** Content type used when none is given: always null. */
object PrintRootItemsDefaultNull5 : Function1<Any?, Nothing?> {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

/*
 * Holds one mall category as an integer id and its nameZh string, compared by value.
 */
package com.valtanor.zjyi

data class MallCategory(
    val id: Int,
    val nameZh: String,
)

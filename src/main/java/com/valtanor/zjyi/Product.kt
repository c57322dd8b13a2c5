/*
 * A plain product record holding an id, a name, a price and one image string.
 */
package com.valtanor.zjyi

data class Product(val id: Int, val name: String, val price: Long, val image: String)

/*
 * One mall product: Chinese and French texts, GNF price, optional member price, unit, stock,
 * category and images.
 */
package com.valtanor.zjyi

data class MallProduct(
    val id: Int,
    val nameZh: String,
    val nameFr: String,
    val descZh: String,
    val descFr: String,
    val priceGnf: Long,
    val memberPriceGnf: Long?,
    val unit: String,
    val stock: Int,
    val categoryId: Int,
    val categoryName: String,
    val images: List<String>,
)

/*
 * Holds one mall order's number, status, GNF total, item count, optional pickup code, and payment
 * and delivery methods.
 */
package com.valtanor.zjyi

data class MallOrder(
    val id: Int,
    val orderNo: String,
    val status: String,
    val totalGnf: Long,
    val createdAt: String,
    val itemsCount: Int,
    val pickupCode: String?,
    val paymentMethod: String,
    val deliveryMethod: String,
)

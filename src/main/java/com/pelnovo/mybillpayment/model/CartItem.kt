package com.pelnovo.mybillpayment.model

import java.math.BigDecimal

/**
 * One bill item in the cart. name is the product name; index is the server's cartindex.
 */
data class CartItem(
    val index: String,
    val name: String,
    val number: String,
    val description: String,
    val amount: BigDecimal
)

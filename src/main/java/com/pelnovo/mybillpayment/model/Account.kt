package com.pelnovo.mybillpayment.model

/**
 * A saved number, meter or account of a product. index is the server's accountindex.
 */
data class Account(
    val index: String,
    val product: String,
    val number: String,
    val description: String
)

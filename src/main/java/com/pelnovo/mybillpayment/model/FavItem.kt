package com.pelnovo.mybillpayment.model

/**
 * name is the product name; recswitch is the recurring-donation switch for charities.
 */
data class FavItem(
    val name: String,
    val number: String,
    val description: String,
    val recswitch: String
)

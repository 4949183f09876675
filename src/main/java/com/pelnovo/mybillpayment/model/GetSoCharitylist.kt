/*
 * A charity's name and logo, without the recurring switch that Charitylist carries.
 */
package com.pelnovo.mybillpayment.model

data class GetSoCharitylist(
    val name: String,
    val logo: String
)

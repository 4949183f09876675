/*
 * Holds customer service hotline details: hours, number, address and social contacts.
 */
package com.pelnovo.mybillpayment.util.kotlin

data class GetCustomerServicelist(
    val hotLineHours: String,
    val hotLineNumber: String,
    val hotLineAddress: String,
    val hotLineInstagram: String,
    val hotLineFacebook: String,
    val hotLineWhatsapp: String
)

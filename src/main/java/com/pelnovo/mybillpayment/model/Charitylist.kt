package com.pelnovo.mybillpayment.model

/**
 * switch is "1" when a donation to this charity recurs by default, "0" otherwise.
 */
data class Charitylist(
    val name: String,
    val logo: String,
    val switch: String
)

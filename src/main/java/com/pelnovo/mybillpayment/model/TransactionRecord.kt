package com.pelnovo.mybillpayment.model

/**
 * A transaction row of the history replies: the same thirteen fields as transPlus.
 */
typealias TransactionRecord = transPlus

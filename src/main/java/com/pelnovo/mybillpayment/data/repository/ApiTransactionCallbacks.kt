/*
 * Delivers transaction records on success, or a failure, in the same shape as
 * ApiGetTransPlusCallback.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.TransactionRecord

interface ApiTransactionCallbacks {
    fun onFail()
    fun onSuccess(transactions:List<TransactionRecord>)
}

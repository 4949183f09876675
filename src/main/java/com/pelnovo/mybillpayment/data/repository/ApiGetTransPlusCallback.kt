/*
 * Delivers transaction records on success, or signals a failure without details.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.TransactionRecord

interface ApiGetTransPlusCallback{
    fun onFail()
    fun onSuccess(transactions:List<TransactionRecord>)
}

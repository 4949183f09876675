/*
 * Turns a raw reply into a transaction list with the same parser as GetTransactionsCallback, and
 * passes on the list only when the flag is true.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseTransactionsListResponse

class TransactionsPlusCallback(private val callback: ApiTransactionCallbacks): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = parseTransactionsListResponse(responseString)
        if (responsePair.first) {
            callback.onSuccess(responsePair.second)
            // The pair is printed only on success, after the receiver has been called.
            println("=== responsePair "+responsePair)
        } else {
            callback.onFail()
        }
    }

    /**
     * The failure text is dropped, so the receiver cannot tell this from a false flag.
     */
    override fun onFail(responseString: String) {
        callback.onFail()
    }
}

/*
 * Turns a raw reply into a transaction list through parseTransactionsListResponse, and passes on
 * the list only when the parsed flag is true.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseTransactionsListResponse

class GetTransactionsCallback(private val callback: ApiTransactionCallbacks): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = parseTransactionsListResponse(responseString)
        // The whole parsed pair is printed to standard output before the branch, whatever the
        // flag.
        println("=== responsepair gettransactions "+responsePair)
        if (responsePair.first) {
            callback.onSuccess(responsePair.second)
        } else {
            callback.onFail()
        }
    }

    /**
     * The failure text is dropped, so only an argument-less onFail reaches the receiver.
     */
    override fun onFail(responseString: String) {
        callback.onFail()
    }
}

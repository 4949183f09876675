/*
 * Adapts a pending QR query reply: on success it passes on the parsed transaction, and on failure
 * it passes on a message drawn from the reply.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseErrorMessage
import com.pelnovo.mybillpayment.util.kotlin.parsePendingQrTransactionResponse

class QueryPendingQrTransactionCallback(private val callback: PendingQrCallbacks): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = parsePendingQrTransactionResponse(responseString)
        if (responsePair.first) {
            // If the flag is true but the value is null, the !! throws before the receiver is
            // called.
            callback.onSuccess(responsePair.second!!)
        } else {
            // The raw reply is parsed again for its own error message instead of using the first
            // parse.
            val errorMessage = parseErrorMessage(responseString)
            callback.onFail(errorMessage)
        }
    }

    override fun onFail(responseString: String) {
        // The failure text reaches the receiver unchanged.
        callback.onFail(responseString)
    }
}

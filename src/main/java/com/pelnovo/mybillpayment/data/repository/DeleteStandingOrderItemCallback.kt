/*
 * Collapses a parsed reply to an empty success string, or forwards the parsed failure text,
 * according to parseResponse's flag.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class DeleteStandingOrderItemCallback(private val callback: ApiCallbacks) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val pair = parseResponse(responseString)
        if (pair.first)
            callback.onSuccess("")
        else
            callback.onFail(pair.second)
    }

    /**
     * Transport failures reach the listener raw.
     */
    override fun onFail(responseString: String) {
        callback.onFail(responseString)
    }
}

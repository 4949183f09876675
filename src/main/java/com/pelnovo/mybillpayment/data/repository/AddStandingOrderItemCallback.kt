/*
 * Reduces a reply to an outcome with parseResponse: a positive flag gives the wrapped listener an
 * empty string, and a negative one gives it the parsed text as the failure.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class AddStandingOrderItemCallback(private val callback: ApiCallbacks) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val pair = parseResponse(responseString)
        if (pair.first)
            callback.onSuccess("")
        else
            callback.onFail(pair.second)
    }

    override fun onFail(responseString: String) {
        callback.onFail(responseString)
    }
}

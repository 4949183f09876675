/*
 * Parses each server reply with parseResponse and passes the pair's text to the wrapped listener,
 * as onSuccess or onFail depending on the pair's flag, logging the pair first.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class AddAccountCallback(private val callback: ApiCallbacks) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val addAccPair = parseResponse(responseString)
        println("=== addacc response $addAccPair")
        if (addAccPair.first)
            callback.onSuccess(addAccPair.second)
        else
            callback.onFail(addAccPair.second)
    }

    /**
     * Transport failures skip parsing and reach the listener unchanged.
     */
    override fun onFail(responseString: String) {
        callback.onFail(responseString)
    }

}

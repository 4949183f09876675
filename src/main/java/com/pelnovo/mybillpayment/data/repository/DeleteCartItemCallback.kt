/*
 * Passes an empty string on success, as parseResponse's flag decides, or the parsed text on
 * failure.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class DeleteCartItemCallback(private val callback: ApiCallbacks) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val pair = parseResponse(responseString)
        if (pair.first)
            callback.onSuccess("")
        else
            callback.onFail(pair.second)
    }

    /**
     * Transport failures pass through unparsed.
     */
    override fun onFail(responseString: String) {
        callback.onFail(responseString)
    }
}

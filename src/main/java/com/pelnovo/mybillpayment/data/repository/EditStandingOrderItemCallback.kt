/*
 * parseResponse's flag picks the outcome: success carries an empty string, while failure carries
 * the parsed text.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class EditStandingOrderItemCallback(private val callback: ApiCallbacks) : ApiCallbacks {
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

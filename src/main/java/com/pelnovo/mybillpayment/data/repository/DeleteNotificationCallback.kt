/*
 * Parses a reply with parseResponse and hands its text to the wrapped listener unchanged, choosing
 * onSuccess or onFail by the pair's flag.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class DeleteNotificationCallback(private val callback: ApiCallbacks) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val parsedResponse = parseResponse(responseString)
        if (parsedResponse.first)
            callback.onSuccess(parsedResponse.second)
        else
            callback.onFail(parsedResponse.second)
    }

    /**
     * Transport failure text skips parsing and is forwarded as is.
     */
    override fun onFail(responseString: String) {
        callback.onFail(responseString)
    }
}

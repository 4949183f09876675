/*
 * Parses a reply with parseResponse and forwards its text as success or failure by the pair's
 * flag.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class ChangePinCallback(private val callback: ApiCallbacks) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val pair = parseResponse(responseString)
        if (pair.first){
            callback.onSuccess(pair.second)
        } else {
            callback.onFail(pair.second)
        }

    }

    /**
     * Transport failure text reaches the listener raw, without parsing.
     */
    override fun onFail(responseString: String) {
        callback.onFail(responseString)
    }
}

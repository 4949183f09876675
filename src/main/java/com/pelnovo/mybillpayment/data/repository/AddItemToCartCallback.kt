/*
 * Relays a raw reply to the wrapped listener through parseResponse, where the pair's flag chooses
 * success or failure and its text goes along either way.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class AddItemToCartCallback(private val callback: ApiCallbacks) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val pair = parseResponse(responseString)
        if (pair.first)
            callback.onSuccess(pair.second)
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

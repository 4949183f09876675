/*
 * Parses a reply with parseCartListResponse and passes the parsed cart to the ApiCartCallback,
 * while a negative flag or transport failure calls a bare onFail.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseCartListResponse

class GetCartListCallback(private val callback: ApiCartCallback) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val pair = parseCartListResponse(responseString)
        if (pair.first) {
            callback.onSuccess(pair.second)
            // The parsed value is printed only after onSuccess returns.
            println("=== response ${pair.second}")
        } else
            callback.onFail()

    }

    override fun onFail(responseString: String) {
        callback.onFail()
    }
}

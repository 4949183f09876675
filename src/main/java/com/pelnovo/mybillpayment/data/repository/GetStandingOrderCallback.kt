/*
 * Turns a raw reply into a standing order list through parseOrderListResponse, and passes on the
 * list only when the parsed flag is true.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseOrderListResponse

class GetStandingOrderCallback(private val callback: ApiStandingOrderCallbacks): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = parseOrderListResponse(responseString)
        if (responsePair.first) {
            callback.onSuccess(responsePair.second)

        } else {
            callback.onFail()

        }
    }

    /**
     * The failure text is dropped, so the receiver sees the same onFail as for a false flag.
     */
    override fun onFail(responseString: String) {
        callback.onFail()

    }
}

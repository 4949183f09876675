/*
 * Turns a raw reply into a product list for standing orders through parseSingleStringList, and
 * passes on the list only when the flag is true.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseSingleStringList

class GetStandingOrderProductsCallback(private val callback: ApiProductsCallback): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = parseSingleStringList(responseString)
        if (responsePair.first) {
            callback.onSuccess(responsePair.second)
        } else {
            callback.onFail()
        }
    }

    /**
     * The failure text is dropped, so the receiver cannot tell this from an unparseable reply.
     */
    override fun onFail(responseString: String) {
        callback.onFail()
    }
}

package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseProductAmountResponse

class  GetProductAmountCallback(private val callback: ApiProductsAmountCallback): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        // A pair with a true first flag gives its second to onSuccess; any other reaches onFail.
        val responsePair = parseProductAmountResponse(responseString)
        if (responsePair.first) {
            callback.onSuccess(responsePair.second)
        } else {
            callback.onFail()
        }
    }

    override fun onFail(responseString: String) {
        callback.onFail()
    }
}

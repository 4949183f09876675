package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseProductAmountResponse

class  GetProductAmountCallback(private val callback: ApiProductsAmountCallback): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        // Only a pair with a true first flag reaches the caller; its second goes to onSuccess.
        val responsePair = parseProductAmountResponse(responseString)
        if (responsePair.first) {
            callback.onSuccess(responsePair.second)
        }
    }

    override fun onFail(responseString: String) {
    }
}

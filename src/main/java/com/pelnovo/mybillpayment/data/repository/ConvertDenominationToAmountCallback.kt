package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseConvertedDenomination

class ConvertDenominationToAmountCallback(private val callback: ApiCallbacks) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val parsedResponsePair = parseConvertedDenomination(responseString)
        // A reply that is not a plain integer reaches onFail with an empty text.
        if (parsedResponsePair.first)
            callback.onSuccess(parsedResponsePair.second)
        else
            callback.onFail(parsedResponsePair.second)
    }

    override fun onFail(responseString: String) {
        callback.onFail(responseString)
    }
}

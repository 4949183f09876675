package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseConvertedDenomination

class ConvertDenominationToAmountCallback(private val callback: ApiCallbacks) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val parsedResponsePair = parseConvertedDenomination(responseString)
        // Only a parsed success reaches the wrapped callback; other outcomes notify it of nothing.
        if (parsedResponsePair.first)
            callback.onSuccess(parsedResponsePair.second)
    }

    override fun onFail(responseString: String) {
    }
}

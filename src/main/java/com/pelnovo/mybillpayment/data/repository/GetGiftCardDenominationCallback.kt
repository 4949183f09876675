package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseSingleStringList

class GetGiftCardDenominationCallback(private val callback: ApiDenominationCallback) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val pair = parseSingleStringList(responseString)
        // Only a successful parse reaches the callback; a failed one notifies nothing.
        if (pair.first)
            callback.onSuccess(pair.second)
    }

    override fun onFail(responseString: String) {
    }
}

/*
 * Gives an ApiDefaultCallback only an outcome: the flag from parseResponse picks onSuccess or
 * onFail, and no text is passed in either case.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class EditUserAccountInfoCallback(private val callback: ApiDefaultCallback) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val callBackPair = parseResponse(responseString)
        if(callBackPair.first)
            callback.onSuccess()
        else
            callback.onFail()

    }

    override fun onFail(responseString: String) {
        callback.onFail()
    }
}

/*
 * Turns a raw reply into a bank list for a new user, with the same flag check as
 * GetListOfBanksCallback.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseSingleStringList

class GetListOfBanksNewUserCallback(private val callback: ApiGetBanksCallbacks): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = parseSingleStringList(responseString)
        if (responsePair.first) {
            callback.onSuccess(responsePair.second)
        } else {
            callback.onFail()
        }
    }

    /**
     * Failure text is dropped, so the receiver cannot tell this from a false parse flag.
     */
    override fun onFail(responseString: String) {
        callback.onFail()
    }
}

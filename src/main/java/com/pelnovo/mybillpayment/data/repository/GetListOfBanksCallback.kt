/*
 * Turns a raw reply into a bank list through parseSingleStringList, and only a true flag sends the
 * list on.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseSingleStringList

class GetListOfBanksCallback(private val callback: ApiGetBanksCallbacks): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = parseSingleStringList(responseString)
        if (responsePair.first) {
            callback.onSuccess(responsePair.second)
        } else {
            callback.onFail()
        }
    }

    /**
     * Failure text is dropped, so this looks the same to the receiver as a false flag.
     */
    override fun onFail(responseString: String) {
        callback.onFail()
    }
}

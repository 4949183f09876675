/*
 * Parses a reply with parseBankCardResponse and gives the parsed cards to the
 * ApiGetBankCardsCallbacks listener, while a negative flag or transport failure calls onFail with
 * no argument.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseBankCardResponse

class GetCardsCallback (private val callback: ApiGetBankCardsCallbacks) : ApiCallbacks{
    override fun onSuccess(responseString: String) {
        val pair = parseBankCardResponse(responseString)
        if (pair.first){
            callback.onSuccess(pair.second)
        } else {
            callback.onFail()
        }
    }

    override fun onFail(responseString: String) {
        callback.onFail()
    }
}

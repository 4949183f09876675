/*
 * Parses a reply with parseSingleStringList and hands the pair's second value to the
 * ApiDenominationCallback when its flag is set.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseSingleStringList

class GetGiftCardDenominationCallback(private val callback: ApiDenominationCallback) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val pair = parseSingleStringList(responseString)
        // A failed parse (an empty reply) reaches onFail.
        if (pair.first)
            callback.onSuccess(pair.second)
        else
            callback.onFail()
    }

    /**
     * Transport failures also end in onFail, with no argument.
     */
    override fun onFail(responseString: String) {
        callback.onFail()
    }
}

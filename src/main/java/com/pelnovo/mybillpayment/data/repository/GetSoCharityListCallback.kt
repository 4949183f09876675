/*
 * Turns a raw reply into a charity list through parseGetSoCharityResponse, and passes on the list
 * only when the parsed flag is true.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseGetSoCharityResponse

class GetSoCharityListCallback(private val callback: ApiGetSoCharityCallback): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = parseGetSoCharityResponse(responseString)
        if (responsePair.first) {
            callback.onSuccess(responsePair.second)

        } else {
            callback.onFail()

        }
    }

    /**
     * The argument is ignored, so both failure paths end in the same argument-less onFail.
     */
    override fun onFail(responseString: String) {
        callback.onFail()

    }
}

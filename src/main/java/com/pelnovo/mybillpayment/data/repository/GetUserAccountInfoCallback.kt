/*
 * Turns a raw reply into a user record through parseUserResponse, and passes on the record only
 * when the parsed flag is true.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseUserResponse

class GetUserAccountInfoCallback(private val callback: ApiGetUserCallback): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = parseUserResponse(responseString)
        if (responsePair.first) {
            // If the flag is true but the record is null, the !! throws before the receiver is
            // called.
            callback.onSuccess(responsePair.second!!)

        } else {
            callback.onFail()

        }
    }

    override fun onFail(responseString: String) {
        callback.onFail()

    }
}

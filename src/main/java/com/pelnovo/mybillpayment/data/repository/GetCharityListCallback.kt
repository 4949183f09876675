/*
 * Parses a reply with parseCharityResponse and forwards the parsed list on success, while a
 * negative flag or any transport failure yields an argument-free onFail.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseCharityResponse

class GetCharityListCallback(private val callback: ApiCharityCallback) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val pair = parseCharityResponse(responseString)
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

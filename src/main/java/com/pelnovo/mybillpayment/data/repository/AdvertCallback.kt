/*
 * Maps a non-empty reply, unparsed, to the ApiAdvertCallbacks listener's onSuccess, while an empty
 * reply and every transport failure call its argument-free onFail.
 */
package com.pelnovo.mybillpayment.data.repository

class AdvertCallback(private val callback: ApiAdvertCallbacks) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        if (responseString != ""){
            callback.onSuccess(responseString)
            println("=== responseString $responseString")
        } else
            callback.onFail()
    }

    override fun onFail(responseString: String) {
        callback.onFail()
    }
}

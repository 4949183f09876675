/*
 * Prints the raw reply before parsing it with parseFavListResponse, then passes the parsed list to
 * the ApiFavCallback on a positive flag, and calls an argument-free onFail on a negative flag or
 * transport failure.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseFavListResponse

class GetFavListCallback(private val callback: ApiFavCallback) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        println("=== responsestring fav: $responseString")
        val pair = parseFavListResponse(responseString)
        if (pair.first) {
            callback.onSuccess(pair.second)
        } else {
            callback.onFail()
        }
    }

    override fun onFail(responseString: String) {
        callback.onFail()
    }

}

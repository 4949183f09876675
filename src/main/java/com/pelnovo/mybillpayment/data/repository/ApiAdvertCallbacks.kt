/*
 * Receives the outcome of an advert request, either as raw response text or as a failure.
 */
package com.pelnovo.mybillpayment.data.repository

interface ApiAdvertCallbacks {

    fun onSuccess(responseString: String)
    fun onFail()
}

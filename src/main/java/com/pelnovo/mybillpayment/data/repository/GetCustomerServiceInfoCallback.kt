/*
 * Parses a reply with parseCustomerServiceResponse, prints the pair twice, then gives its second
 * value to the ApiHotlineCallback on a positive flag, and a bare onFail on a negative flag or
 * transport failure.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseCustomerServiceResponse

class GetCustomerServiceInfoCallback(private val callback: ApiHotlineCallback) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val pair = parseCustomerServiceResponse(responseString)
        println("=== responsepair customerservice $pair")
        println("=== response from getcs $pair")
        if (pair.first){
            callback.onSuccess(pair.second)
        } else
            callback.onFail()
    }

    override fun onFail(responseString: String) {
        callback.onFail()
    }

}

package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.transDetails
import com.pelnovo.mybillpayment.util.kotlin.parseResponse4

class PayCallback(private val callback : ApiPaymentCallbacks1): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = responseString.parseResponse4()
        println("=== responsepay for pay "+responsePair)
        if (responsePair.first) {
            println("=== sini pay else")
            callback.onSuccess(responsePair.second)

        } else {
            println("=== sini pay else")
            // On failure second is cast to a list of transDetails; onFail fires once per element,
            // none for an empty list.
            for(element in responsePair.second as List<transDetails>){
                println("=== sini elememt "+element)
                callback.onFail(String.format(element.toString()))
            }
        }
    }

    override fun onFail(responseString: String) {
        println("=== sini ia fail")
        // Transport failures pass their raw text straight through.
        callback.onFail(responseString)
    }
}

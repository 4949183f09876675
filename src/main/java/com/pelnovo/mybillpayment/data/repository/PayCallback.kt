/*
 * Turns a payment reply through parseResponse4 into a flag and a collection, then passes the whole
 * collection on success or its elements one by one on failure.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse4

class PayCallback(private val callback : ApiPayCallbacks): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = parseResponse4(responseString)
        println("=== responsepay for pay "+responsePair)
        if (responsePair.first) {
            println("=== sini pay else")
            // The collection goes to onSuccess unchanged and is not split into elements.
            callback.onSuccess(responsePair.second)

        } else {
            println("=== sini pay else")
            // On failure onFail fires once per element; an empty reply still reports one failure.
            for(element in responsePair.second){
                println("=== sini elememt "+element)
                // For example, a failed reply with two elements calls onFail twice, so the
                // receiver must handle repeated calls.
                callback.onFail(element.toString())
            }
            if (responsePair.second.isEmpty()) callback.onFail("")
        }
    }

    override fun onFail(responseString: String) {
        println("=== sini ia fail")
        // Unlike most of these adapters, this passes the raw failure text through unchanged.
        callback.onFail(responseString)
    }
}

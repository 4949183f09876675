/*
 * Adapts a token send reply: the parsed string goes on with success, and every failure becomes an
 * ErrorType category with no reply text.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class SendTokenCallback(private val callback: ApiPaymentCallbacks): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = parseResponse(responseString)
        if (responsePair.first) {
            callback.onSuccess(responsePair.second)

        } else {
            // A reply that parses with a false flag becomes OTHER_ERROR.
            callback.onFail(ErrorType.OTHER_ERROR)

        }
    }

    /**
     * Every failure reported here becomes WIFI_ERROR, whatever its text.
     */
    override fun onFail(responseString: String) {
        callback.onFail(ErrorType.WIFI_ERROR)

    }
}

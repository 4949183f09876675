/*
 * Adapts a QR payment reply, passing on the parsed string on success and reducing every failure to
 * an ErrorType category without text.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class PayQrTransactionCallback(private val callback: ApiPaymentCallbacks): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = parseResponse(responseString)
        if (responsePair.first) {
            callback.onSuccess(responsePair.second)
        } else {
            // A reply that parses with a false flag counts as OTHER_ERROR.
            callback.onFail(ErrorType.OTHER_ERROR)
        }
    }

    override fun onFail(responseString: String) {
        // Any failure reported here counts as WIFI_ERROR, and the text is discarded.
        callback.onFail(ErrorType.WIFI_ERROR)
    }
}

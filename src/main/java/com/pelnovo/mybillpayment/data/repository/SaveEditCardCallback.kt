/*
 * Adapts a card edit reply to a plain ApiCallbacks, reporting success without its content and
 * passing on the parsed text on a false flag.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class SaveEditCardCallback(private val callback: ApiCallbacks): ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val responsePair = parseResponse(responseString)
        println("=== edit responsepair "+responsePair)
        if (responsePair.first) {
            // An empty string is sent instead of the reply content.
            callback.onSuccess("")

        } else {
            callback.onFail(responsePair.second)
        }
    }

    override fun onFail(responseString: String) {
        // This failure sends an empty string, while a false flag sends the parsed text.
        callback.onFail("")

    }
}

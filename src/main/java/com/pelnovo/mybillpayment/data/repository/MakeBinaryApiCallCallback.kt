/*
 * Unwraps a raw reply through parseResponse and passes its second string to the wrapped callback,
 * as success or failure by the flag. The failure path posts repository.noWifiMessage onto the main
 * thread instead of the reply text.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.AppExecutors
import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class MakeBinaryApiCallCallback(private val repository: Repository, private val apiCallbacks: ApiCallbacks): ApiCallbacks {

    /**
     * This runs on the caller's thread, because only onFail switches threads.
     */
    override fun onSuccess(responseString: String) {
        val responsePair = parseResponse(responseString)
        if (responsePair.first) {
            apiCallbacks.onSuccess(responsePair.second)
        } else {
            apiCallbacks.onFail(responsePair.second)
        }
    }

    override fun onFail(responseString: String) {
        AppExecutors.mainThread().execute(object : Runnable {
            override fun run() {
                // The incoming text is ignored, and the receiver always gets the repository's
                // fixed message.
                apiCallbacks.onFail(repository.noWifiMessage)
            }
        })
    }

}

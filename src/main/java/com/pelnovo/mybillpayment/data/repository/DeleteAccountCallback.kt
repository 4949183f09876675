/*
 * Turns a reply into a bare outcome for an ApiDefaultCallback: only parseResponse's flag is read,
 * and both the parsed text and any transport failure text are dropped.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class DeleteAccountCallback(private val callback: ApiDefaultCallback) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        if(parseResponse(responseString).first)
            callback.onSuccess()
        else
            callback.onFail()
    }

    override fun onFail(responseString: String) {
        callback.onFail()

    }
}

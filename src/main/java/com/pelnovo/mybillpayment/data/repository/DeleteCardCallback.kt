package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class DeleteCardCallback (private val callback: ApiCallbacks) : ApiCallbacks{
    override fun onSuccess(responseString: String) {
        val parsedResponsePair = parseResponse(responseString)
        // Both outcomes pass empty strings, so callers see no server message either way.
        if (parsedResponsePair.first)
            callback.onSuccess("")
        else
            callback.onFail("")
    }

    override fun onFail(responseString: String) {
        callback.onFail("")
    }
}

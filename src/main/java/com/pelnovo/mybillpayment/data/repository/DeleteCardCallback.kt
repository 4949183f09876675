package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseResponse

class DeleteCardCallback (private val callback: ApiCallbacks) : ApiCallbacks{
    override fun onSuccess(responseString: String) {
        val parsedResponsePair = parseResponse(responseString)
        // Success passes an empty string; a refusal passes the server's message on.
        if (parsedResponsePair.first)
            callback.onSuccess("")
        else
            callback.onFail(parsedResponsePair.second)
    }

    override fun onFail(responseString: String) {
        callback.onFail("")
    }
}

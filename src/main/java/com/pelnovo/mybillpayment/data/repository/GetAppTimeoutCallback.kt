package com.pelnovo.mybillpayment.data.repository

class GetAppTimeoutCallback(private val callback: ApiTimeoutCallbacks) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        if (responseString != ""){
            // toLong throws NumberFormatException for a non-numeric body, so only a plain integer
            // string is accepted.
            callback.onSuccess(responseString.toLong())
            print( "=== response gettimeout ${responseString.toLong()}")
        } else
            // Fall back to the default timeout when the server sends none
            callback.onFail(300L)

    }

    override fun onFail(responseString: String) {
        callback.onFail(300L)
    }

}

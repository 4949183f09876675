/*
 * Parses a reply with parseAccountsResponse, hands the parsed accounts to the ApiAccountCallback
 * when the flag is set, and otherwise calls onFail with no detail, as it does on transport
 * failure.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.parseAccountsResponse

class GetAccountListCallback(private val callback: ApiAccountCallback) : ApiCallbacks {
    override fun onSuccess(responseString: String) {
        val pair = parseAccountsResponse(responseString)
        print("=== getacctlist resp $pair")
        if (pair.first)
            callback.onSuccess(pair.second)
        else
            callback.onFail()
    }

    override fun onFail(responseString: String) {
        callback.onFail()
    }

}

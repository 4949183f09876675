/*
 * Delivers the denomination strings a request returns, or signals a failure.
 */
package com.pelnovo.mybillpayment.data.repository

interface ApiDenominationCallback{
    fun onFail()
    fun onSuccess(denominations:List<String>)
}

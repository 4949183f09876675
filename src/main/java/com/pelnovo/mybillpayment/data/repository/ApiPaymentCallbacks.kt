/*
 * Delivers raw response text on success, and classifies each failure by ErrorType.
 */
package com.pelnovo.mybillpayment.data.repository

interface ApiPaymentCallbacks{
    fun onSuccess(responseString:String)
    fun onFail(errorType: ErrorType)
}

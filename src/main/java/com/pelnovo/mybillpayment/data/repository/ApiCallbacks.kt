/*
 * Receives the raw response text from RemoteDataSource calls, delivered on the main thread.
 */
package com.pelnovo.mybillpayment.data.repository

interface ApiCallbacks{
    fun onSuccess(responseString:String)
    fun onFail(responseString:String)
}

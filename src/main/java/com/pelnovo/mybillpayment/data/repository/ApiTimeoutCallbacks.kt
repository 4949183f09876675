package com.pelnovo.mybillpayment.data.repository

/**
 * Both outcomes carry a timeout in seconds.
 */
interface ApiTimeoutCallbacks{
    fun onFail(timeoutSeconds:Long)
    fun onSuccess(timeoutSeconds:Long)
}

package com.pelnovo.mybillpayment.data.repository

/**
 * Both outcomes carry a timeout in minutes.
 */
interface ApiTimeoutCallbacks{
    fun onFail(timeoutMinutes:Long)
    fun onSuccess(timeoutMinutes:Long)
}

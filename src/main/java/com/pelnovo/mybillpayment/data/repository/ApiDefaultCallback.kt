/*
 * Signals the success or failure of a request that returns no data.
 */
package com.pelnovo.mybillpayment.data.repository

interface ApiDefaultCallback{
    fun onFail()
    fun onSuccess()
}

/*
 * Delivers banks as a list of strings on success, or signals a failure.
 */
package com.pelnovo.mybillpayment.data.repository

interface ApiGetBanksCallbacks {
    fun onFail()
    fun onSuccess(banks:List<String>)
}

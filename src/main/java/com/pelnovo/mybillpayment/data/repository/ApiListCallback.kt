/*
 * Generic callback that delivers a list of any element type, or a failure.
 */
package com.pelnovo.mybillpayment.data.repository

interface ApiListCallback<T>{
    fun onSuccess(list:List<T>)
    fun onFail()
}

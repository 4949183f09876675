/*
 * Delivers product strings on success, or signals a failure without details.
 */
package com.pelnovo.mybillpayment.data.repository

interface ApiProductsCallback{
    fun onFail()
    fun onSuccess(products:List<String>)
}

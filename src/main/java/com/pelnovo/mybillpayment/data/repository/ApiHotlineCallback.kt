/*
 * Delivers a list of GetCustomerServicelist entries on success, or signals a failure.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.util.kotlin.GetCustomerServicelist

interface ApiHotlineCallback {
    fun onSuccess(hotLinePair: List<GetCustomerServicelist>)
    fun onFail()
}

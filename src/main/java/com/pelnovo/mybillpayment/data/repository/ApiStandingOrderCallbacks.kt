/*
 * Delivers standing order items on success, or signals a failure without details.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.StandingOrderItem

interface ApiStandingOrderCallbacks{
    fun onFail()
    fun onSuccess(standingOrders:List<StandingOrderItem>)
}

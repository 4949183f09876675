/*
 * Receives the cart items a request returns, or a failure without details.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.CartItem

interface ApiCartCallback{
    fun onFail()
    fun onSuccess(carts:List<CartItem>)
}

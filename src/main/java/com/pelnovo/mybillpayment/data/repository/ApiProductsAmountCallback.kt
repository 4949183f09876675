/*
 * Delivers product strings paired with a TopUpActivity.AmountType, or signals a failure.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.ui.topup.TopUpActivity

interface ApiProductsAmountCallback{
    fun onFail()
    fun onSuccess(products:Pair<TopUpActivity.AmountType,List<String>>)
}

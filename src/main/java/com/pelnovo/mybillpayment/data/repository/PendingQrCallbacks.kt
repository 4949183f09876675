/*
 * Delivers a Merchant on success, or a failure that carries response text.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.Merchant

interface PendingQrCallbacks {
    fun onSuccess(merchant: Merchant)
    fun onFail(responseString: String)
}

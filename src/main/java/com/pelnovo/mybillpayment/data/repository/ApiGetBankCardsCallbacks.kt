/*
 * Delivers a list of bank cards on success, or signals a failure.
 */
package com.pelnovo.mybillpayment.data.repository

import com.pelnovo.mybillpayment.model.BankCard

interface ApiGetBankCardsCallbacks {
    fun onFail()
    fun onSuccess(cards:List<BankCard>)
}

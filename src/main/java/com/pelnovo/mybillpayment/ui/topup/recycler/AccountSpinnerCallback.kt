/*
 * Lets an account picker report the chosen Account, or report that nothing was chosen.
 */
package com.pelnovo.mybillpayment.ui.topup.recycler

import com.pelnovo.mybillpayment.model.Account

interface AccountSpinnerCallback {
    fun onSomethingPicked(account: Account)
    fun onNothingPicked()
}

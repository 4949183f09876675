/*
 * Lets a picker report a chosen bank name, or report that nothing was chosen.
 */
package com.pelnovo.mybillpayment.ui.topup.recycler

interface BankNameSpinnerCallback {
    fun onSomethingPicked(bankName: String)
    fun onNothingPicked()
}

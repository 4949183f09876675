/*
 * Lets a charity picker report the chosen Charitylist, or report that nothing was chosen.
 */
package com.pelnovo.mybillpayment.ui.topup.recycler

import com.pelnovo.mybillpayment.model.Charitylist

interface CharitySpinnerCallback {
    fun onSomethingPicked(charitylist: Charitylist)
    fun onNothingPicked()
}

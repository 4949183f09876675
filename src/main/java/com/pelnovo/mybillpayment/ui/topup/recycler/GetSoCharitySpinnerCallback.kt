/*
 * Lets a picker report the chosen GetSoCharitylist entry, or report that nothing was picked.
 */
package com.pelnovo.mybillpayment.ui.topup.recycler

import com.pelnovo.mybillpayment.model.GetSoCharitylist

interface GetSoCharitySpinnerCallback {
    fun onSomethingPicked(getsocharitylist: GetSoCharitylist)
    fun onNothingPicked()
}

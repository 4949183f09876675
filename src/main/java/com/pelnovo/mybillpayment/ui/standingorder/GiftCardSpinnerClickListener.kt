/*
 * Shows or hides the standing order screen's drop-down component on each click, unless the
 * activity's account list is empty.
 */
package com.pelnovo.mybillpayment.ui.standingorder

import android.view.View

import com.pelnovo.mybillpayment.R

internal class GiftCardSpinnerClickListener(private val activity: AddEditStandingOrderActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A null list gives null, not 0, so it still toggles.
        if (activity.accounts?.size == 0) {
            return
        }
        activity.findViewById<View>(R.id.topUpSpinnerComponent).run {
            if (visibility == View.VISIBLE) {
                activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.GONE
            } else {
                activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.VISIBLE
            }
        }
    }

}

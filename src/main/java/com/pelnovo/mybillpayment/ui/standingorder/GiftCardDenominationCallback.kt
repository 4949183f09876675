/*
 * Handles the gift card denominations returned by the API by having the activity convert them to
 * Account objects. These then feed the same dropdown that the account path builds: the list is
 * stored on the activity, shown, sized, toggled by a tap on its header and linked to the
 * activity's selection callback. Unlike the account path, it never calls getAmounts.
 */
package com.pelnovo.mybillpayment.ui.standingorder

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.data.repository.ApiDenominationCallback
import com.pelnovo.mybillpayment.ui.topup.recycler.TopUpSpinnerAdapter

class GiftCardDenominationCallback(private val activity:AddEditStandingOrderActivity):ApiDenominationCallback {

    override fun onSuccess(denominations: List<String>) {

        // The adapter takes only Account items, so each denomination string is converted first,
        // and the converted list also becomes activity.accounts.
        val accounts = activity.convertDenominationsToAccounts(denominations)
        activity.accounts = accounts
        activity.findViewById<RecyclerView>(R.id.spinnerRecyclerView).apply {
            // topUpType is forced non-null, so it must be set before the denominations arrive.
            adapter = TopUpSpinnerAdapter(accounts, activity.topUpType!!)
        }
        // Reading the adapter back keeps activity.spinnerAdapter the same instance that is
        // displayed, which the callback assignment below relies on.
        activity.spinnerAdapter = activity.findViewById<RecyclerView>(R.id.spinnerRecyclerView)
            .adapter as TopUpSpinnerAdapter
        activity.adjustSpinnerHeight(accounts.size)
        activity.findViewById<LinearLayout>(R.id.topUpSpinnerLayout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // A tap flips the dropdown: VISIBLE becomes GONE, and anything else becomes
                    // VISIBLE.
                    if (activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility == View.VISIBLE) {
                        activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.GONE
                    } else {
                        activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.VISIBLE
                    }
                }
            })
        activity.spinnerAdapter!!.callback = activity.getSpinnerAdapterCallback()
    }

    /**
     * A failure leaves the screen as this callback found it.
     */
    override fun onFail() {
    }
}

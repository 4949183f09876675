/*
 * Denomination strings are turned into Account entries by the activity and listed in the shared
 * spinner through a TopUpSpinnerAdapter built with the current topUpType. The header toggles the
 * dropdown, but taps do nothing when the list is empty. Selections go to the activity's
 * spinnerAdapterCallback, and a failed load does nothing.
 */
package com.pelnovo.mybillpayment.ui.topup

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.data.repository.ApiDenominationCallback
import com.pelnovo.mybillpayment.ui.topup.recycler.TopUpSpinnerAdapter

class GiftCardDenominationCallback(private val activity: TopUpActivity) : ApiDenominationCallback {
    override fun onSuccess(denominations: List<String>) {
        System.out.println("=== denominations: " + denominations)
        // Converting to Account objects lets the same adapter type used for account lists show
        // denominations.
        val accounts = activity.convertDenominationsToAccounts(denominations)
        activity.accounts = accounts
        // topUpType must already be set on the activity, or the !! throws.
        activity.findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter = TopUpSpinnerAdapter(accounts, activity.topUpType!!)
        activity.spinnerAdapter = activity.findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter as TopUpSpinnerAdapter
        activity.adjustSpinnerHeight(accounts.size)
        activity.findViewById<LinearLayout>(R.id.topUpSpinnerLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // With zero entries the tap is ignored, so an empty dropdown never opens.
                if (activity.accounts!=null && activity.accounts!!.size == 0){

                }
                else{
                    if (activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility == View.VISIBLE) {
                        activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.GONE
                    }
                    else {
                        activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.VISIBLE
                    }
                }
            }
        })
        activity.spinnerAdapter!!.callback = activity.spinnerAdapterCallback
    }

    override fun onFail() {
    }
}

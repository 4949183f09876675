/*
 * Turns the account list returned by the API into the dropdown on the add/edit standing order
 * screen. It stores the list on AddEditStandingOrderActivity, shows it through a
 * TopUpSpinnerAdapter and sizes it. It makes a tap on the header show or hide the list and links
 * the adapter to the activity's selection callback. Only after all of that does it call
 * getAmounts, so accounts and spinnerAdapter are already set when amounts load.
 */
package com.pelnovo.mybillpayment.ui.standingorder

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.data.repository.ApiAccountCallback
import com.pelnovo.mybillpayment.model.Account
import com.pelnovo.mybillpayment.ui.topup.recycler.TopUpSpinnerAdapter

/**
 * Does the same spinner setup as GiftCardDenominationCallback, but uses the API's accounts directly.
 */
class AccountListCallback(private var activity:AddEditStandingOrderActivity): ApiAccountCallback {
    override fun onSuccess(accounts: List<Account>) {
        activity.accounts = accounts
        activity.findViewById<RecyclerView>(R.id.spinnerRecyclerView).apply {
            // topUpType must be set on the activity before this callback fires, because it is
            // forced non-null here.
            adapter = TopUpSpinnerAdapter(accounts, activity.topUpType!!)
        }
        activity.spinnerAdapter = activity.findViewById<RecyclerView>(R.id.spinnerRecyclerView)
            .adapter as TopUpSpinnerAdapter
        activity.adjustSpinnerHeight(accounts.size)
        activity.findViewById<LinearLayout>(R.id.topUpSpinnerLayout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The header works as a toggle: VISIBLE becomes GONE, and any other state,
                    // INVISIBLE included, becomes VISIBLE.
                    if (activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility == View.VISIBLE) {
                        activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.GONE
                    } else {
                        activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.VISIBLE
                    }
                }
            })
        // This is assigned after spinnerAdapter is read back, so selections on the adapter that is
        // shown reach the activity's handler.
        activity.spinnerAdapter!!.callback = activity.getSpinnerAdapterCallback()
        // Unlike the denomination path, the account path goes on to load amounts.
        activity.getAmounts()
    }

    override fun onFail() {
    }
}

/*
 * Accounts from the API are stored on the activity and listed in the shared spinner through a
 * TopUpSpinnerAdapter built with the current topUpType. The header tap toggles the dropdown, and
 * selections go to spinnerAdapterCallback. Once all of this is wired, the activity is asked to
 * load amounts. A failure only prints a line.
 */
package com.pelnovo.mybillpayment.ui.topup

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.data.repository.ApiAccountCallback
import com.pelnovo.mybillpayment.model.Account
import com.pelnovo.mybillpayment.ui.topup.recycler.TopUpSpinnerAdapter

class NonGiftCardAccountCallback(private val activity: TopUpActivity) : ApiAccountCallback {
    override fun onSuccess(accounts: List<Account>) {
        activity.accounts = accounts
        // topUpType must already be set on the activity, or the !! throws.
        activity.findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter = TopUpSpinnerAdapter(accounts, activity.topUpType!!)
        activity.spinnerAdapter = activity.findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter as TopUpSpinnerAdapter
        activity.adjustSpinnerHeight(accounts.size)
        activity.findViewById<LinearLayout>(R.id.topUpSpinnerLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Unlike the denomination version, this toggles even when the account list is
                // empty.
                if (activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility == View.VISIBLE) {
                    activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.GONE
                }
                else {
                    activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.VISIBLE
                }
            }
        })
        activity.spinnerAdapter!!.callback = activity.spinnerAdapterCallback
        // Amounts are requested last, after the accounts, adapter and selection callback are in
        // place.
        activity.getAmounts()
    }

    override fun onFail() {
        System.out.println("=== here fail")
    }
}

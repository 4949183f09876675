/*
 * Handles the charity list fetch for the standing order screen: on success it stores the list on
 * the activity, installs a fresh drop-down adapter, sizes the drop-down to the item count, and
 * wires the click toggle and item callback.
 */
package com.pelnovo.mybillpayment.ui.standingorder

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.data.repository.ApiGetSoCharityCallback
import com.pelnovo.mybillpayment.model.GetSoCharitylist
import com.pelnovo.mybillpayment.ui.topup.recycler.TopUpSpinnerGetSoCharityAdapter

class SoCharityListCallback(
    private val activity: AddEditStandingOrderActivity): ApiGetSoCharityCallback {
    override fun onSuccess(getsocharitylist: List<GetSoCharitylist>) {
        activity.getsocharitylist = getsocharitylist
        val spinnerRecyclerView = activity.findViewById<RecyclerView>(R.id.spinnerRecyclerView)
        spinnerRecyclerView.adapter = TopUpSpinnerGetSoCharityAdapter(getsocharitylist)
        activity.spinnerGetSoCharityAdapter = spinnerRecyclerView.adapter as TopUpSpinnerGetSoCharityAdapter
        // adjust the spinner height to the list size
        activity.adjustSpinnerHeight(getsocharitylist.size)

        // toggle the spinner dropdown
        activity.findViewById<LinearLayout>(R.id.topUpSpinnerLayout).setOnClickListener {
            // Each success sets a new listener that replaces any earlier one, so toggles never
            // stack.
            if(activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility == View.VISIBLE)
                activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.GONE
            else
                activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.VISIBLE
        }
        // Attached after the adapter is built, because each success installs a new adapter and no
        // earlier callback carries over.
        activity.spinnerGetSoCharityAdapter!!.callback = activity.getSoCharitySpinnerAdapterCallback()

    }

    override fun onFail() {
    }
}

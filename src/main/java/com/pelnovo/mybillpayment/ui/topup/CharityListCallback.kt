/*
 * When the charity list arrives, it is stored on the TopUpActivity and shown in the shared spinner
 * RecyclerView through a TopUpSpinnerCharityAdapter. The adapter's callback is set to the
 * activity's charitySpinnerAdapterCallback, so charity selections are reported back to the
 * activity. When the activity was opened with flag "fromfavourite", the favourite's stored
 * recurring switch value is restored into recswitch, the charity switch, dayLayout and related
 * fields. Only after that restore is a switch listener installed to keep those fields in step with
 * later toggles. A failed load does nothing.
 */
package com.pelnovo.mybillpayment.ui.topup

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch

import androidx.recyclerview.widget.RecyclerView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.data.repository.ApiCharityCallback
import com.pelnovo.mybillpayment.model.Charitylist
import com.pelnovo.mybillpayment.ui.topup.recycler.TopUpSpinnerCharityAdapter

class CharityListCallback (private val activity: TopUpActivity) : ApiCharityCallback {
    override fun onSuccess(charitylist: List<Charitylist>) {
        // The list is stored on the activity before the adapter is built, so activity code that
        // reads charitylist sees the same items the dropdown shows.
        activity.charitylist = charitylist
        activity.findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter =
            TopUpSpinnerCharityAdapter(charitylist)
        // The adapter is read back from the view and cast, so this field holds the instance
        // created just above.
        activity.spinnerCharityAdapter =
            activity.findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter as TopUpSpinnerCharityAdapter
        // The item count lets the activity size the dropdown; an empty list passes 0.
        activity.adjustSpinnerHeight(charitylist.size)

        // Toggles the dropdown list when the spinner header is tapped
        activity.findViewById<LinearLayout>(R.id.topUpSpinnerLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only VISIBLE counts as open: VISIBLE becomes GONE, and GONE or INVISIBLE becomes
                // VISIBLE.
                if (activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility == View.VISIBLE) {
                    activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.GONE
                }
                else {
                    activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.VISIBLE
                }
            }
        })
        // The !! depends on the assignment above having set spinnerCharityAdapter.
        activity.spinnerCharityAdapter!!.callback = activity.charitySpinnerAdapterCallback



        System.out.println("=== charity masuk flag:" + activity.flag)
        System.out.println("=== charity masuk name:" + activity.getfavname)
        System.out.println("=== charity masuk num:" + activity.getfavnumber)
        System.out.println("=== charity masuk desc:" + activity.getfavdesc)
        System.out.println("=== charity masuk switch:" + activity.getfavrecswitch)
        // The recurring state is restored only for entry from a favourite; on any other flag, no
        // switch listener is set here.
        if (activity.flag.equals("fromfavourite")) {
            activity.recswitch=activity.getfavrecswitch
            if (activity.recswitch.equals("1")){
                activity.findViewById<LinearLayout>(R.id.dayLayout).visibility = View.VISIBLE
                // The old listener is detached first, because setting isChecked in code would
                // otherwise fire whatever listener is attached.
                activity.findViewById<Switch>(R.id.charityDefaultSwitch)
                    .setOnCheckedChangeListener(null);
                activity.findViewById<Switch>(R.id.charityDefaultSwitch)
                    .isChecked = true
                // The flag is read back from the switch, so it matches what the user sees (true in
                // this branch).
                activity.defaultRecurringDonation = activity.findViewById<Switch>(R.id.charityDefaultSwitch).isChecked
                activity.recswitch="1"
                activity.phoneNumber=activity.getfavnumber
                activity.description=""
                activity.findViewById<LinearLayout>(R.id.dayLayout).visibility = View.VISIBLE
            }
            else if(activity.recswitch.equals("0")){
                activity.findViewById<LinearLayout>(R.id.dayLayout).visibility = View.GONE
                activity.findViewById<Switch>(R.id.charityDefaultSwitch)
                    .setOnCheckedChangeListener(null);
                activity.findViewById<Switch>(R.id.charityDefaultSwitch)
                    .isChecked = false
                activity.defaultRecurringDonation = activity.findViewById<Switch>(R.id.charityDefaultSwitch).isChecked
                activity.recswitch="0"
                activity.daySet=""
                activity.phoneNumber=activity.getfavnumber
                activity.description=""
            }

            // The views are refreshed from the restored state before the user can toggle anything.
            activity.updateViews()
            // The listener is attached only after the state is set in code, so it reacts only to
            // later user toggles.
            activity.findViewById<Switch>(R.id.charityDefaultSwitch)
                .setOnCheckedChangeListener(object :
                    CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(
                        buttonView: CompoundButton?,
                        isChecked: Boolean
                    ) {
                        activity.defaultRecurringDonation = isChecked
                        if (isChecked==true) {
                            activity.recswitch = "1"
                            activity.findViewById<LinearLayout>(R.id.dayLayout).visibility = View.VISIBLE

                        }
                        else{
                            activity.recswitch = "0"
                            activity.findViewById<LinearLayout>(R.id.dayLayout).visibility = View.GONE
                            // Turning recurring off clears daySet, so no earlier day choice is
                            // carried forward.
                            activity.daySet=""
                        }
                        activity.updateViews()
                    }
                })

        }
    }

    override fun onFail() {

    }
}

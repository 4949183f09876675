/*
 * Applies a charity chosen from the spinner to the top-up screen, reading its switch flag ("1" or
 * "0") to set the recurring-donation switch, the day layout and the activity's recswitch,
 * defaultRecurringDonation, daySet, phoneNumber and description. The switch listener is removed
 * while this state is set in code, and a new one is attached afterwards, so later user toggles
 * update the same fields and refresh the views. The spinner is closed and updateViews runs last.
 */
package com.pelnovo.mybillpayment.ui.topup

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.model.Charitylist
import com.pelnovo.mybillpayment.ui.topup.recycler.CharitySpinnerCallback

class CharitySpinnerAdapterCallback(
    private val activity: TopUpActivity
) : CharitySpinnerCallback {
    override fun onSomethingPicked(charitylist: Charitylist) {
        activity.findViewById<TextView>(R.id.spinnerTV).text = charitylist.name
        activity.recswitch = charitylist.switch
        // A flag other than "1" or "0" matches neither branch, so only recswitch takes that value
        // and phoneNumber and description stay as they were.
        if (activity.recswitch.equals("1")) {
            activity.findViewById<LinearLayout>(R.id.dayLayout).visibility = View.VISIBLE
            // The listener is removed first so that one attached on an earlier pick does not fire
            // on this change made in code.
            activity.findViewById<Switch>(R.id.charityDefaultSwitch).setOnCheckedChangeListener(null)
            activity.findViewById<Switch>(R.id.charityDefaultSwitch).isChecked = true
            activity.defaultRecurringDonation = activity.findViewById<Switch>(R.id.charityDefaultSwitch).isChecked
            activity.recswitch = "1"
            // The charity name is stored in phoneNumber, the same field the account spinner fills
            // with the account number.
            activity.phoneNumber = charitylist.name
            activity.description = ""

            activity.findViewById<LinearLayout>(R.id.dayLayout).setVisibility(View.VISIBLE)
            
        } else if (activity.recswitch.equals("0")) {
            activity.findViewById<LinearLayout>(R.id.dayLayout).setVisibility(View.GONE)
            activity.findViewById<Switch>(R.id.charityDefaultSwitch).setOnCheckedChangeListener(null)
            activity.findViewById<Switch>(R.id.charityDefaultSwitch).isChecked = false
            activity.defaultRecurringDonation = activity.findViewById<Switch>(R.id.charityDefaultSwitch).isChecked
            activity.recswitch = "0"
            activity.daySet = ""
            activity.phoneNumber = charitylist.name
            activity.description = ""
        }
        activity.updateViews()
        // This listener is attached only after the switch state is set in code, so only user
        // toggles reach it.
        activity.findViewById<Switch>(R.id.charityDefaultSwitch)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    activity.defaultRecurringDonation = isChecked
                    if (isChecked) {
                        activity.recswitch = "1"
                        activity.findViewById<LinearLayout>(R.id.dayLayout).setVisibility(View.VISIBLE)
                    } else {
                        activity.recswitch = "0"

                        activity.findViewById<LinearLayout>(R.id.dayLayout).setVisibility(View.GONE)
                        // Turning recurrence off clears the chosen day, as picking a "0" charity
                        // does.
                        activity.daySet = ""
                    }
                    activity.updateViews()
                }
            })

        activity.closeSpinner()
        activity.updateViews()
    }

    /**
     * The screen is left unchanged, and unlike the account callback, views are not refreshed.
     */
    override fun onNothingPicked() {
    }
}

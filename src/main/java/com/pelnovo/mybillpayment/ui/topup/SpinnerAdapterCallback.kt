/*
 * Applies an account chosen from the spinner to the top-up screen. Its number is shown and stored
 * as the activity's phoneNumber, and then the activity's topUpType decides what else happens.
 * Bill-style types copy the account description into the form. Gift-card and voucher types ask the
 * repository to turn the chosen denomination into an amount, which fills the gift amount field
 * when the reply arrives. Every pick ends by closing the spinner and refreshing the views.
 */
package com.pelnovo.mybillpayment.ui.topup

import android.widget.EditText
import android.widget.TextView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.model.Account
import com.pelnovo.mybillpayment.ui.topup.TopUpActivity.TopUpType
import com.pelnovo.mybillpayment.ui.topup.recycler.AccountSpinnerCallback
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog

class SpinnerAdapterCallback(
    private val activity: TopUpActivity
) : AccountSpinnerCallback {
    override fun onSomethingPicked(account: Account) {
        activity.findViewById<TextView>(R.id.spinnerTV).text = account.number
        activity.phoneNumber = account.number
        when (activity.topUpType) {
            // For these types the description goes both into the visible field and into the
            // activity, so both match the chosen account.
            TopUpType.ELECTRIC, TopUpType.DES, TopUpType.EASI, TopUpType.PROGRESIF,
            TopUpType.PROGRESIFPOSTPAID, TopUpType.IMAGINEWISHPREPAID -> {
                activity.findViewById<EditText>(R.id.topUpDescriptionET).setText(account.description)
                activity.description = account.description
            }
            TopUpType.ITUNES, TopUpType.GOOGLE, TopUpType.XBOX, TopUpType.CRUNCHYROLL,
            TopUpType.MINECRAFT, TopUpType.KARMAKOIN, TopUpType.ROBLOX, TopUpType.BLIZZARD,
            TopUpType.NINTENDO, TopUpType.PLAYSTATION, TopUpType.WOW, TopUpType.IMAGINEWIFIPREPAID
            -> {
                // This call is asynchronous, so the spinner closes and views update before the
                // amount arrives. On failure the amount field is emptied, which disables the
                // button, and the failure is shown.
                Services.repository.convertDenominationToAmount(
                    amount = account.number,
                    productName = activity.productName,
                    callback = object : ApiCallbacks {
                        override fun onSuccess(responseString: String) {
                            // The reply is parsed as a Double and printed back, so a reply of "25"
                            // shows as "25.0".
                            activity.findViewById<EditText>(R.id.giftAmountET).setText(responseString.toDouble().toString())
                        }

                        override fun onFail(responseString: String) {
                            activity.findViewById<EditText>(R.id.giftAmountET).setText("")
                            // An empty failure message falls back to the generic connection error
                            // caption.
                            activity.showCustomDialog(caption = responseString.ifEmpty { activity.getString(R.string.connection_error_caption) })
                        }
                    }
                )
            }
            else -> {
            }
        }
        // Types not listed in either branch reach this point with only the number and phoneNumber
        // set.
        activity.closeSpinner()
        activity.updateViews()
    }

    /**
     * Views are refreshed without closing the spinner, unlike after a pick.
     */
    override fun onNothingPicked() {
        activity.updateViews()
    }
}

package com.pelnovo.mybillpayment.ui.topup

import android.view.View

import com.pelnovo.mybillpayment.R

/**
 * Toggles the visibility of the top-up spinner component.
 */
internal class TopUpSpinnerToggleListener(
    private val activity: TopUpActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Anything not VISIBLE, including INVISIBLE, becomes VISIBLE. Hiding uses GONE, so the
        // component frees its layout space.
        if (activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility == View.VISIBLE)
            activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.GONE
        else
            activity.findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.VISIBLE
    }
}

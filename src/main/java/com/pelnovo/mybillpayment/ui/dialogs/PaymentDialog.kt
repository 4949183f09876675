/*
 * Confirmation dialog that shows a payee and an amount, read as strings from the PAYMENT_TO and
 * AMOUNT arguments. Taps on the cancel and confirm wrappers are forwarded to a
 * CustomDialog.Callback as onNegative and onPositive. The dialog cannot be cancelled by back press
 * or outside touch, and it never dismisses itself, so closing it is left to the callback handler.
 */
package com.pelnovo.mybillpayment.ui.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.pelnovo.mybillpayment.R

class PaymentDialog : DialogFragment(){

    val LOG_TAG = "PaymentDialog"

    companion object{
        const val PAYMENT_TO = "payment_to"
        const val AMOUNT = "amount"
    }

    /**
     * Reuses CustomDialog's interface; when null, both wrappers ignore taps.
     */
    var callback : CustomDialog.Callback?= null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val inflate : LayoutInflater = activity!!.layoutInflater
        val view : View = inflate.inflate(R.layout.fragment_payment_dialog,null)

        val arguments = arguments

        arguments?.let {
            val dialogPaymentToTV = view.findViewById<TextView>(R.id.dialogPaymentToTV)
            dialogPaymentToTV.text = if(arguments.containsKey(PAYMENT_TO)) arguments.getString(PAYMENT_TO) else ""

            val dialogPaymentTV = view.findViewById<TextView>(R.id.dialogPaymentTV)
            // The amount is shown exactly as passed, with no number formatting.
            dialogPaymentTV.text = if(arguments.containsKey(AMOUNT)) arguments.getString(AMOUNT) else ""
        }

        view.findViewById<ConstraintLayout>(R.id.dialogCancelWrapper).setOnClickListener {
            callback?.onNegative()
        }

        view.findViewById<ConstraintLayout>(R.id.dialogButtonWrapper).setOnClickListener {
            callback?.onPositive()
        }

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(false)
        return dialog

    }

}

/*
 * Non-cancellable dialog that shows one caption from the "caption" argument on a transparent
 * window. It wires no buttons or callback, so dismissing it is left to the code that shows it.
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
import androidx.fragment.app.DialogFragment
import com.pelnovo.mybillpayment.R

class SuccessDialog : DialogFragment() {

    companion object{
        const val caption = "caption"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val inflate: LayoutInflater = activity!!.layoutInflater
        val view: View = inflate.inflate(R.layout.fragment_sucess_dialog, null)

        val successCaptionTV = view.findViewById<TextView>(R.id.successCaptionTV)
        // If the arguments are null or the key is missing, the text is null and the TextView shows
        // nothing.
        successCaptionTV.text = arguments?.getString(caption)

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(false)
        return dialog

    }

}

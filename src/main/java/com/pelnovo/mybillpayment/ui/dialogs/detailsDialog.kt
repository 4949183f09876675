/*
 * Builds an AlertDialog around a custom view that shows a title, a button label and a list of
 * transDetails rows drawn by adaptercustom. The button and the negative icon only forward to the
 * Callback set with setCallback. Neither of them dismisses the dialog, so the caller must do that.
 */
package com.pelnovo.mybillpayment.ui.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.model.transDetails
import com.pelnovo.mybillpayment.ui.checkout.recycler.adaptercustom

/**
 * Lists the items of a completed payment. Arguments "title" and "buttonText"; the items are set
 * through detailtrans before show.
 */
class detailsDialog : DialogFragment() {

    interface Callback {
        fun onPositive()
        fun onNegative()
    }

    var detailtrans = listOf<transDetails>()
    /**
     * The callback is optional; with none set, taps on the button or the icon do nothing.
     */
    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflate: LayoutInflater = activity!!.layoutInflater
        // The view is inflated with a null parent because the AlertDialog, not a container, hosts
        // it.
        val view: View = inflate.inflate(R.layout.fragment_details_dialog, null)

        view.findViewById<TextView>(R.id.dialogTitle).text = arguments?.getString("title")
        view.findViewById<MaterialButton>(R.id.dialogButton).text = arguments?.getString("buttonText")

        val recyclerView = view.findViewById<RecyclerView>(R.id.detailsRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // detailtrans is read once here, so changes made to it after the dialog is created are not
        // shown.
        recyclerView.adapter = adaptercustom(detailtrans)

        view.findViewById<MaterialButton>(R.id.dialogButton).setOnClickListener {
            callback?.onPositive()
        }

        view.findViewById<ImageView>(R.id.dialogNegativeIcon).setOnClickListener {
            callback?.onNegative()
        }

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        return builder.create()
    }
}

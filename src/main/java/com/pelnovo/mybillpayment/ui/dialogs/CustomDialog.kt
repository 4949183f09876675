/*
 * Builds a configurable alert dialog from an inflated layout, styled by an argument Bundle whose
 * keys are the companion constants. It can set the title, caption, image, button text and
 * background, negative icon, button visibility, cancelability and an optional time/date line.
 * Missing keys fall back to empty text, no image, "Enable" and a default button background. Taps
 * on the bottom button and the negative icon go to the Callback the host sets. The fragment never
 * dismisses itself, so callers set arguments and callback before showing it.
 */
package com.pelnovo.mybillpayment.ui.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Layout.JUSTIFICATION_MODE_INTER_WORD
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.pelnovo.mybillpayment.R

class CustomDialog : DialogFragment(){

    /**
     * The string constants are Bundle keys. The three gradient constants are drawable ids meant to
     * be passed under buttonGradient.
     */
    companion object{
        const val title = "title"
        const val caption = "caption"
        const val image = "image"
        const val buttonCaption = "buttonCaption"
        const val buttonGradient = "buttonGradient"
        const val buttonVisibility = "buttonVisibility"
        const val canCancelDialog = "canCancelDialog"
        const val timeDate = "timeDate"
        const val negativeIcon = "negativeIcon"

        const val biometricDialog = "biometricDialog"

        const val VIEW_TRANSACTION_GRADIENT = R.drawable.rounded_dialog_green_button
        const val NOT_SUCCESSFULL_TRANSACTION_GRADIENT = R.drawable.rounded_dialog_red_button
        const val CONNECTION_ERROR_GRADIENT = R.drawable.rounded_dialog_orange_button
    }

    interface Callback{
        fun onPositive()
        fun onNegative()
    }

    /**
     * Set by the host; when null, both taps do nothing.
     */
    var callback : Callback?= null
    /**
     * Stays true only when there are no arguments. With arguments but no canCancelDialog key, it
     * becomes false.
     */
    private var isDialogCancellable = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws if the fragment is not attached to an activity.
        val inflate : LayoutInflater = activity!!.layoutInflater
        val view : View = inflate.inflate(R.layout.fragment_enable_biometrics_dialog,null)

        val arguments = arguments

        arguments?.let {
            val dialogTitle = view.findViewById<TextView>(R.id.dialogTitle)
            dialogTitle.text = if(arguments.containsKey(title)) arguments.getString(title) else ""

            val dialogImage = view.findViewById<ImageView>(R.id.dialogImageContent)
            // Resource id 0 leaves the ImageView with no image.
            dialogImage.setImageResource(if(arguments.containsKey(image)) arguments.getInt(image) else 0)

            val dialogCaption = view.findViewById<TextView>(R.id.dialogContentCaption)
            dialogCaption.text = if(arguments.containsKey(caption)) arguments.getString(caption) else ""

            val dialogButtonCaption = view.findViewById<TextView>(R.id.dialogButtonCaption)
            dialogButtonCaption.text = if(arguments.containsKey(buttonCaption)) arguments.getString(buttonCaption) else "Enable"

            val dialogBottomButton = view.findViewById<View>(R.id.dialogBottomButton)
            dialogBottomButton.setBackgroundResource(if(arguments.containsKey(buttonGradient)) arguments.getInt(buttonGradient) else R.drawable.rounded_dialog_button)

            val dialogNegativeIcon = view.findViewById<ImageView>(R.id.dialogNegativeIcon)
            dialogNegativeIcon.setImageResource(if(arguments.containsKey(negativeIcon)) arguments.getInt(negativeIcon) else 0)

            val dialogButtonWrapper = view.findViewById<ConstraintLayout>(R.id.dialogButtonWrapper)
            // Hidden only when the key is present and explicitly false; absent or true keeps it
            // visible.
            dialogButtonWrapper.visibility = if(arguments.containsKey(buttonVisibility) && arguments.getBoolean(buttonVisibility) == false) View.GONE else View.VISIBLE

            isDialogCancellable = if(arguments.containsKey(canCancelDialog)) arguments.getBoolean(canCancelDialog) else false

            if(arguments.containsKey(timeDate)){
                val dialogTimeDateTV = view.findViewById<TextView>(R.id.dialogTimeDateTextView)

                dialogTimeDateTV.visibility = View.VISIBLE
                // The timeDate string fills the placeholder in R.string.time_date_dialog.
                dialogTimeDateTV.text = java.lang.String.format(getString(R.string.time_date_dialog),arguments.getString(timeDate))
            } else {
                val dialogTimeDateTV = view.findViewById<TextView>(R.id.dialogTimeDateTextView)

                dialogTimeDateTV.visibility = View.GONE
            }

            // justificationMode needs API 26 or later, so older devices keep the default
            // alignment.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                dialogCaption.justificationMode = JUSTIFICATION_MODE_INTER_WORD
            }

        }

        // Listeners are set even when arguments are null, so both taps always reach the callback
        // if one is set.
        view.findViewById<View>(R.id.dialogBottomButton).setOnClickListener {
            callback?.onPositive()
        }

        view.findViewById<ImageView>(R.id.dialogNegativeIcon).setOnClickListener {
            callback?.onNegative()
        }

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        val dialog = builder.create()
        // A transparent window background makes only the inflated view's own background visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Applied after arguments are read, so canCancelDialog controls back-press and
        // outside-touch dismissal.
        setCancelable(isDialogCancellable)
        return dialog

    }

}

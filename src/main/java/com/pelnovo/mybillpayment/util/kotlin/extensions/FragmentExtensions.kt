/*
 * Provides the same loading-overlay, dialog, network and unit helpers for a Fragment. The overlay
 * is looked up in the fragment's own view, while the touch-blocking flag is set and cleared on the
 * hosting activity's window. Most helpers rely on requireView or requireActivity, which throw when
 * the fragment has no view or is not attached; the surrounding catch turns that into a silent
 * no-op.
 */
package com.pelnovo.mybillpayment.util.kotlin.extensions

import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.ui.dialogs.CustomDialog

fun Fragment.showLoadingScreen(caption: String = "Loading") {
    try {
        requireView().findViewById<LinearLayout>(R.id.overlayLoadingLayout).visibility = VISIBLE
        requireView().findViewById<TextView>(R.id.loadingCaption).text = caption
    } catch (e: Exception) {
    }
}

fun Fragment.showBlockingLoadingScreen(caption: String = "Loading") {
    try {
        requireView().findViewById<LinearLayout>(R.id.overlayLoadingLayout).visibility = VISIBLE
        // The flag covers the whole activity window, so touches are blocked for every fragment on
        // it until hideLoadingScreen runs.
        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        requireView().findViewById<TextView>(R.id.loadingCaption).text = caption
    } catch (e: Exception) {
    }
}

fun Fragment.hideLoadingScreen() {
    try {
        requireView().findViewById<LinearLayout>(R.id.overlayLoadingLayout).visibility = GONE
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    } catch (e: Exception) {
    }
}

fun Fragment.showCustomDialog(
    title: String? = getString(R.string.warning),
    caption: String,
    buttonCaption: String = getString(R.string.Ok),
    negativeIcon: Int = -1,
    callback: (() -> Unit)? = null
) {
    val errorDialog = CustomDialog()
    // No buttonGradient argument is set here, unlike the activity version.
    errorDialog.arguments = Bundle().apply {
        title?.let { putString("title", title) }
        if (negativeIcon != -1) putInt("negativeIcon", R.drawable.exit_icon)
        putString("caption", caption)
        putString("buttonCaption", buttonCaption)
    }

    errorDialog.callback = (object : CustomDialog.Callback {
        override fun onPositive() {
            errorDialog.dismiss()
            callback?.let { it() }
        }

        override fun onNegative() {
            errorDialog.dismiss()
        }
    })
    // When the fragment is detached, activity is null and no dialog is shown.
    activity?.supportFragmentManager?.let { errorDialog.show(it, "errorFragment") }
}

fun Fragment.isNetworkConnected(): Boolean {
    var cm = (activity?.getSystemService(AppCompatActivity.CONNECTIVITY_SERVICE) as ConnectivityManager?)
    // A detached fragment has no activity, so cm is null and the result is false.
    return (cm?.activeNetworkInfo != null)
}

fun Fragment.dpToPx(dp: Int): Int {
    // Resources come from the fragment's context, which throws if the fragment is not attached;
    // for example, 8 dp at density 2.0 gives 16.
    val density = resources.displayMetrics.density
    return Math.round(dp.toFloat() * density)
}

fun Fragment.isLoadingScreenDisplayed(): Boolean {
    return try {
        requireView().findViewById<LinearLayout>(R.id.overlayLoadingLayout).visibility == VISIBLE
    } catch (e: Exception) {
        // Also false when there is no view yet, since requireView throws and is caught.
        false
    }
}

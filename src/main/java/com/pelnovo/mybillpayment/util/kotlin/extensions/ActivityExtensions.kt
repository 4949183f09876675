/*
 * Extension functions give any AppCompatActivity shared screen helpers: status bar and toolbar
 * setup, a loading overlay, dialogs, and small network and unit checks. The loading overlay is
 * found by the ids overlayLoadingLayout and loadingCaption in the activity's own layout. The
 * blocking variant also sets FLAG_NOT_TOUCHABLE on the window, which hideLoadingScreen clears, so
 * every blocking show needs a later hide. Dialogs are configured through Bundle arguments under
 * string keys, and their buttons report back through CustomDialog.Callback.
 */
package com.pelnovo.mybillpayment.util.kotlin.extensions

import android.content.Intent
import android.content.res.Resources
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.ui.dialogs.CustomDialog
import com.pelnovo.mybillpayment.ui.dialogs.SuccessDialog
import com.pelnovo.mybillpayment.ui.onboarding.OnBoardingActivity

fun AppCompatActivity.makeStatusBarTransparent() {
    // Status bar colouring needs API 21; older devices are left unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val mActivity = this
        val res: Resources = mActivity.getResources()
        val drawable = res.getDrawable(R.drawable.toolbar_gradient, null)
        // This flag makes the window draw the status bar area itself, which the colour call below
        // needs in order to take effect; with a transparent bar, the gradient set as the window
        // background shows behind it.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        mActivity.getWindow().setStatusBarColor(
            ContextCompat.getColor(
                mActivity,
                android.R.color.transparent
            )
        )
        mActivity.getWindow().setBackgroundDrawable(drawable)
    }
}

/**
 * Any lookup failure, such as a layout without the overlay ids, is swallowed, so the call then
 * silently does nothing.
 */
fun AppCompatActivity.showBlockingLoadingScreen(caption: String = "Loading") {
    try {
        findViewById<LinearLayout>(R.id.overlayLoadingLayout).visibility = VISIBLE
        // While this flag is set, the window ignores all touches until hideLoadingScreen clears
        // it. It is set before the caption lookup, so a missing caption view still leaves touches
        // blocked.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        findViewById<TextView>(R.id.loadingCaption).text = caption
    } catch (e: Exception) {
    }
}

/**
 * Shows the same overlay without blocking touches, so the screen behind stays usable.
 */
fun AppCompatActivity.showLoadingScreen(caption: String = "Loading") {
    try {
        findViewById<LinearLayout>(R.id.overlayLoadingLayout).visibility = VISIBLE
        findViewById<TextView>(R.id.loadingCaption).text = caption
    } catch (e: Exception) {
    }
}

fun AppCompatActivity.hideLoadingScreen() {
    try {
        findViewById<LinearLayout>(R.id.overlayLoadingLayout).visibility = GONE
        // Clearing is harmless after the non-blocking variant, since the flag was then never set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    } catch (e: Exception) {
    }
}

fun AppCompatActivity.hideKeyboard() {
    try {
        (this.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            currentFocus?.windowToken,
            0
        )
    } catch (e: Exception) {
    }
}

fun AppCompatActivity.toolbarSetup() {
    // Requires a Toolbar with id toolbar in the layout. The navigation icon is tinted after the up
    // button is enabled, because enabling it is what gives the toolbar that icon.
    setSupportActionBar(findViewById(R.id.toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeButtonEnabled(true)
    findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(
        ContextCompat.getColor(
            this,
            R.color.colorPureWhite
        ), PorterDuff.Mode.SRC_ATOP
    )
}

/**
 * Performs the same steps as toolbarSetup.
 */
fun AppCompatActivity.toolbarSetupNoMenu() {
    setSupportActionBar(findViewById(R.id.toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeButtonEnabled(true)
    findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(
        ContextCompat.getColor(
            this,
            R.color.colorPureWhite
        ), PorterDuff.Mode.SRC_ATOP
    )
}

fun AppCompatActivity.showCustomDialog(
    title: String? = getString(R.string.warning),
    caption: String,
    buttonCaption: String = getString(R.string.Ok),
    buttonGradient: Int = R.drawable.rounded_dialog_button,
    negativeIcon: Int = -1,
    callback: (() -> Unit)? = null
) {
    val errorDialog = CustomDialog()
    errorDialog.arguments = Bundle().apply {
        // A null title leaves the key out, so the dialog receives no title argument.
        title?.let { putString("title", title) }
        // Any value other than -1 only switches the icon on; the number passed is not stored,
        // R.drawable.exit_icon is.
        if (negativeIcon != -1) putInt("negativeIcon", R.drawable.exit_icon)
        putString("caption", caption)
        putString("buttonCaption", buttonCaption)
        putInt("buttonGradient", buttonGradient)
    }

    errorDialog.callback = (object : CustomDialog.Callback {
        override fun onPositive() {
            errorDialog.dismiss()
            // The caller's callback runs only for the positive button, after dismissal; the
            // negative button just closes the dialog.
            callback?.let { it() }
        }

        override fun onNegative() {
            errorDialog.dismiss()
        }
    })
    errorDialog.show(supportFragmentManager, "customDialog")
}

fun AppCompatActivity.showSuccessDialog(caption: String, onDismiss: () -> Unit) {
    val successDialog = SuccessDialog()
    successDialog.arguments = Bundle().apply {
        // The caption is inserted into the successfully_dialog_message template through format.
        putString("caption", getString(R.string.successfully_dialog_message).format(caption))
    }
    successDialog.show(supportFragmentManager, "successDialog")
    // The dialog closes itself after 3000 ms on the main thread. dismissAllowingStateLoss avoids a
    // failure if the activity has saved its state by then, and onDismiss runs right after.
    Handler(Looper.getMainLooper()).postDelayed({
        successDialog.dismissAllowingStateLoss()
        onDismiss()
    }, 3000)
}

fun AppCompatActivity.showInvalidSessionDialog() {
    var invalidSessionDialog  = CustomDialog()

    invalidSessionDialog.arguments = Bundle().apply {
        putString("title", getString(R.string.warning))
        putString("caption", getString(R.string.session_has_expired))
        putString("buttonCaption", getString(R.string.Ok))
        putInt("buttonGradient", R.drawable.rounded_dialog_button)
        putBoolean("canCancelDialog", false)
    }

    // Both buttons lead to the same restart, so every way out of this dialog goes to onboarding.
    invalidSessionDialog.callback = (object : CustomDialog.Callback {
        override fun onPositive() {
            invalidSessionDialog.dismissAllowingStateLoss()
            val intent = Intent(applicationContext, OnBoardingActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes every existing activity of the task, so
            // back navigation cannot return to the earlier screens.
            intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        override fun onNegative() {
            invalidSessionDialog.dismissAllowingStateLoss()
            val intent = Intent(applicationContext, OnBoardingActivity::class.java)
            intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    })
    // The dialog is added by a transaction committed with state loss allowed, so it can appear
    // even after the activity has saved its state.
    supportFragmentManager.beginTransaction().add(invalidSessionDialog, "invalidSession")
        .commitAllowingStateLoss()
}

fun AppCompatActivity.isNetworkConnected(): Boolean {
    var cm = (getSystemService(AppCompatActivity.CONNECTIVITY_SERVICE) as ConnectivityManager)
    // True whenever the system reports any active network; that network may still lack internet
    // access.
    return (cm.activeNetworkInfo != null)
}

/**
 * For example, 16 dp at density 2.75 gives 44.0, rounded to 44; 3 dp at density 1.5 gives 4.5,
 * rounded to 5.
 */
fun AppCompatActivity.dpToPx(dp: Int): Int {
    val density = resources.displayMetrics.density
    System.out.print("=== dp in topup " + dp)
    System.out.print("=== dp density in topup " + density)
    return Math.round(dp.toFloat() * density)
}

/**
 * Returns false when the overlay is absent, since the failed lookup is caught.
 */
fun AppCompatActivity.isLoadingScreenDisplayed(): Boolean {
    return try {
        findViewById<LinearLayout>(R.id.overlayLoadingLayout).visibility == VISIBLE
    } catch (e: Exception) {
        false
    }
}

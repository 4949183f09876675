package com.pelnovo.mybillpayment.account

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.material.navigation.NavigationView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.visibleTexts

/** Taps an item of the home drawer. */
fun HomeActivity.tapDrawer(id: Int) {
    findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)
}

/** The visible texts of the dialog shown under tag, or null when none is shown. */
fun AppCompatActivity.dialogTexts(tag: String): List<String>? =
    (supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.takeIf { it.isShowing }
        ?.let { visibleTexts(it.window!!.decorView) }

fun View.texts() = visibleTexts(this)


/*
 * Hosts the standing order list. It lays out a screen with a transparent status bar and a toolbar,
 * places a StandingOrderFragment in the content frame on first creation, and closes when the
 * toolbar's home button is pressed. It stays registered with the shared Session from onCreate
 * until onDestroy and shows the invalid-session dialog when the session is invalidated. Removing
 * the listener in onDestroy stops Session from keeping and calling a destroyed activity.
 */
package com.pelnovo.mybillpayment.ui.standingorder

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup

class StandingOrderActivity : AppCompatActivity(), Session.SessionListener {

    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        Session.instance.removeListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_standing_order)
        toolbarSetup()
        Session.instance.addListener(this)

        // On recreation the fragment manager restores the list fragment itself.
        if (savedInstanceState == null) {
            val standingOrderFragment = StandingOrderFragment()
            addFragmentToActivity(standingOrderFragment)
        }
    }

    private fun addFragmentToActivity(fragment: Fragment?) {
        // Kotlin's checkNotNull throws IllegalStateException on null, so a missing fragment fails
        // here and not inside the transaction.
        checkNotNull(supportFragmentManager)
        checkNotNull(fragment)
        val transaction = supportFragmentManager.beginTransaction()
        // The container id comes from the FrameLayout found in activity_standing_order, so that
        // layout must contain contentFrame.
        transaction.add(findViewById<FrameLayout>(R.id.contentFrame).id, fragment)
        // commit is asynchronous: the fragment attaches on a later pass of the main thread, not
        // during onCreate itself.
        transaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow just finishes this activity, which returns to the screen
            // beneath it.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

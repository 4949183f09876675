/*
 * Hosts the transaction history screen. It registers with the shared Session, so an invalidated
 * session brings up the invalid-session dialog, and it unregisters in onDestroy. On a fresh start
 * it places a HistoryFragment in the content frame. The toolbar's home button opens HomeActivity
 * with an add-new-order action extra.
 */
package com.pelnovo.mybillpayment.ui.history

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.ui.standingorder.AddEditStandingOrderActivity
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup

class HistoryActivity : AppCompatActivity(), Session.SessionListener {
    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This removal balances the addListener in onCreate, so each created instance is
        // unregistered when it is destroyed.
        Session.instance.removeListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_history)
        toolbarSetup()
        Session.instance.addListener(this)
        // After a recreate the fragment manager restores the fragment it had.
        if (savedInstanceState == null) addFragmentToActivity(HistoryFragment())
    }
    /**
     * This adds the fragment rather than replacing one, so a second call would stack another
     * fragment in the same frame; the savedInstanceState check in onCreate limits it to one call.
     * Each checkNotNull throws IllegalStateException on null.
     */
    private fun addFragmentToActivity(fragment: Fragment?) {
        checkNotNull(supportFragmentManager)
        checkNotNull(fragment)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(findViewById<FrameLayout>(R.id.contentFrame).id, fragment)
        transaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Home/up does not just finish this activity: it starts HomeActivity with the same
                // action extra that the fragment's add menu item sends.
                val intent = Intent(this, HomeActivity::class.java).apply {
                    putExtra("EXTRA_ORDER_ACTION_TYPE", AddEditStandingOrderActivity.Action.ADD_NEW_ORDER)
                }
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

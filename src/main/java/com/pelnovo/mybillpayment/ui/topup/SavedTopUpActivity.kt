/*
 * Lists the accounts the repository returns for one product name, building each list adapter from
 * the top-up type passed in the starting intent. The activity registers with Session in onCreate
 * and removes itself in onDestroy, showing the invalid-session dialog when notified in between.
 * getAccounts rebuilds the list on start and after each successful delete. A swipe puts the row
 * back, then asks for confirmation before deleteAccount removes the entry by its index.
 */
package com.pelnovo.mybillpayment.ui.topup

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiAccountCallback
import com.pelnovo.mybillpayment.data.repository.ApiDefaultCallback
import com.pelnovo.mybillpayment.model.Account
import com.pelnovo.mybillpayment.ui.topup.recycler.TopUpItemRecyclerAdapter
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup

/**
 * Lists the saved numbers, meters or accounts of one product. A swipe on a row asks before the
 * entry is deleted. TopUpActivity reloads its spinner when this screen closes.
 */
class SavedTopUpActivity : AppCompatActivity(), Session.SessionListener {

    var topUpType: TopUpActivity.TopUpType? = null
    var productName: String = ""
    var adapter: TopUpItemRecyclerAdapter? = null

    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches addListener in onCreate, so no session callbacks reach this activity after it is
        // destroyed.
        Session.instance.removeListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_saved_top_up)
        toolbarSetup()
        Session.instance.addListener(this)

        // The cast is to a non-null type, so a missing or wrong EXTRA_TOP_UP_TYPE throws here in
        // onCreate.
        topUpType = intent?.extras?.getSerializable(TopUpActivity.EXTRA_TOP_UP_TYPE) as TopUpActivity.TopUpType
        // A missing product name becomes an empty string, and that is what getAccountList
        // receives.
        productName = intent.getStringExtra(TopUpActivity.EXTRA_PRODUCT_NAME) ?: ""

        findViewById<RecyclerView>(R.id.savedTopUpRecycler).layoutManager = LinearLayoutManager(this)
        // No drag directions and onMove returning false leave only left or right swipes active.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The row is put back at once; it goes only when the list is reloaded after the
                // delete.
                adapter?.notifyItemChanged(viewHolder.adapterPosition)
                // The account is looked up by adapter position in the adapter's accounts list.
                // Rows exist only once an adapter is attached, so the !! holds.
                showDeleteDialog(adapter!!.accounts[viewHolder.adapterPosition])
            }
        }).attachToRecyclerView(findViewById(R.id.savedTopUpRecycler))

        getAccounts()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up button just finishes this screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Unlike deleteAccount's caller path, this shows the loading screen itself, and both callbacks
     * hide it.
     */
    private fun getAccounts() {
        showLoadingScreen()
        Services.repository.getAccountList(productName, object : ApiAccountCallback {
            override fun onSuccess(accounts: List<Account>) {
                hideLoadingScreen()
                // topUpType was set in onCreate, before any load can return.
                adapter = TopUpItemRecyclerAdapter(accounts, topUpType!!)
                findViewById<RecyclerView>(R.id.savedTopUpRecycler).adapter = adapter
                // The empty message is VISIBLE only for zero accounts.
                findViewById<TextView>(R.id.noSavedTopUpTV).visibility = if (accounts.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onFail() {
                // A failed load keeps the previous list and shows no message.
                hideLoadingScreen()
            }
        })
    }

    fun showDeleteDialog(account: Account) {
        showCustomDialog(
            title = getString(R.string.delete_saved_top_up),
            caption = getString(R.string.sure_to_delete_saved_top_up),
            buttonCaption = getString(R.string.delete),
            negativeIcon = R.drawable.exit_icon,
            callback = { deleteAccount(account) }
        )
    }

    private fun deleteAccount(account: Account) {
        showLoadingScreen()
        // Deletes by the account's index field, not by its row position.
        Services.repository.deleteAccount(account.index, object : ApiDefaultCallback {
            override fun onSuccess() {
                // getAccounts shows the loading screen again and hides it when the reload ends.
                getAccounts()
            }

            override fun onFail() {
                // A failed delete only hides the loading screen. The row stays because the list is
                // not reloaded.
                hideLoadingScreen()
            }
        })
    }
}

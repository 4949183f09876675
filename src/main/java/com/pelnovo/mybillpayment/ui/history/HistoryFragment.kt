/*
 * Shows the list of past transactions. onViewCreated shows a loading screen and asks the
 * repository for records, and pull-to-refresh repeats the same request. On success the records are
 * stored in transactions, a new adapter is built for a non-empty list, and either the placeholder
 * or the list is shown, with the count in the title. On failure only the visibility is recomputed
 * from whatever transactions already holds. Tapping a row opens TransactionDetailActivity with
 * that row's bundle and txnindex.
 */
package com.pelnovo.mybillpayment.ui.history

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.repository.ApiTransactionCallbacks
import com.pelnovo.mybillpayment.model.TransactionRecord
import com.pelnovo.mybillpayment.ui.history.recycler.TransactionRecyclerAdapter
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.ui.standingorder.AddEditStandingOrderActivity
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.isNetworkConnected
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen

/**
 * Transaction history fragment.
 */
class HistoryFragment : Fragment() {

    /**
     * A new instance replaces this on every non-empty successful load; it stays null until the
     * first one, so the adapter!! in getTransactionsPlus throws before then.
     */
    var adapter: TransactionRecyclerAdapter? = null

    private var gotNewData = false

    var isClicked: Boolean = false
    /**
     * This feeds the title. It is set to the list size on success and forced to 0 whenever the
     * placeholder is shown.
     */
    var transactionsCount :Int =0
    var transactions : List<TransactionRecord> = emptyList()
    /**
     * Holds the txnindex of the row last tapped or last passed to getTransactionsPlus.
     */
    var index : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onOptionsItemSelected would not receive taps on items
        // such as action_cards_add_card.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(activity)
        System.out.print("=== layoutmanager $layoutManager")
        // The layout manager is set before any adapter arrives, because a RecyclerView without one
        // lays out no rows.
        requireView().findViewById<RecyclerView>(R.id.transactionsRecycler).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.transactionsRecycler).overScrollMode = View.OVER_SCROLL_NEVER
        showLoadingScreen()
        getTransactions()
        System.out.println("=== here gettrans 2")
        // Pull to refresh.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            // A refresh skips showLoadingScreen and relies on the SwipeRefreshLayout's own
            // spinner; both callbacks clear isRefreshing.
            getTransactions()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_cards_add_card -> {
                val intent = Intent(context, HomeActivity::class.java).apply {
                    putExtra("EXTRA_ORDER_ACTION_TYPE", AddEditStandingOrderActivity.Action.ADD_NEW_ORDER)
                }

                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Callers that want the full loading overlay use this, unlike the pull-to-refresh path, which
     * shows only the spinner.
     */
    fun getTransactionsWithLoadingScreen() {
        showLoadingScreen()
        getTransactions()
    }

    private fun getTransactions() {
        System.out.println("=== here gettrans ")

        // Every call sends a fresh request. If two are in flight, for example a refresh during the
        // first load, each reply overwrites transactions and the adapter, so the last reply to
        // arrive wins.
        Services.repository.getTransactions(object : ApiTransactionCallbacks {
            override fun onSuccess(transactions: List<TransactionRecord>) {
                // A reply that arrives after the user left the screen finds no view: nothing to show.
                if (view == null) return
                hideLoadingScreen()
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                this@HistoryFragment.transactions = transactions
                System.out.print("===transaction history $transactions")
                transactionsCount = transactions.size
                // For example, 3 records set the count to 3 and attach a new adapter. With 0
                // records no adapter is set, so a RecyclerView filled by an earlier load keeps its
                // old adapter but is hidden behind the placeholder.
                if (transactionsCount > 0) {
                    adapter = TransactionRecyclerAdapter(this@HistoryFragment.transactions)
                    requireView().findViewById<RecyclerView>(R.id.transactionsRecycler).adapter = adapter
                    System.out.print("=== adapter $adapter")

                    adapter?.callback = object : TransactionRecyclerAdapter.Callback {
                        override fun onItemClicked(bundle: Bundle, position: Int) {
                            // The intent built below carries the tapped record's txnindex; the
                            // detail screen requests the record itself.
                            index = adapter!!.transactions[position].txnindex
                            System.out.println("=== position history $position")
                            val intent = Intent(activity, TransactionDetailActivity::class.java).apply {
                                putExtras(bundle)
                                putExtra("txnindex", index)
                                // FLAG_ACTIVITY_SINGLE_TOP reuses a TransactionDetailActivity that
                                // is already on top of the stack instead of stacking a second one.
                                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            }
                            startActivity(intent)
                        }
                    }
                } else {
                    showCardPlaceholders()
                }
                // Visibility is decided from the stored list, not from transactionsCount; for an
                // empty list this repeats the placeholder setup done just above.
                showPlaceholderOrRecyclerView()
            }

            override fun onFail() {
                if (view == null) return
                hideLoadingScreen()
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                // On failure transactions keeps the previous load's list, so a failed refresh
                // leaves the earlier rows visible. The placeholder appears only when nothing has
                // loaded yet, and its art depends on the network state.
                showPlaceholderOrRecyclerView()
            }
        })
    }


    /**
     * Requires a loaded adapter and a position inside its list. On success the reply replaces
     * transactions, but the adapter and visibility are left as they were, so the rows on screen
     * stay unchanged until the next load or placeholder check.
     */
    fun getTransactionsPlus(position: Int) {
        // Request further data for the selected transaction.
        index = adapter!!.transactions[position].txnindex
        Services.repository.transactionsPlus(index,object : ApiTransactionCallbacks {
            override fun onSuccess(transactions: List<TransactionRecord>) {
                System.out.println("=== success gettransplus")
                hideLoadingScreen()
                this@HistoryFragment.transactions = transactions
                System.out.println("=== transaction history $transactions")
                System.out.println("=== index history $index")
            }

            override fun onFail() {
                hideLoadingScreen()
            }
        })
    }

    fun showPlaceholderOrRecyclerView() {
        setTitle()
        if (transactions.isEmpty()) {
            showCardPlaceholders()
        } else {
            showCardRecyclerView()
        }
    }


    /**
     * The count is reset to 0 so the title reads zero, even though transactions may still hold
     * records from an earlier load.
     */
    fun showCardPlaceholders() {
        requireView().findViewById<LinearLayout>(R.id.cardsPlaceholderLayout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.transactionsWrapperLayout).visibility = View.GONE

        transactionsCount = 0
        setTitle()
        // This picks between the empty-history art and the no-internet art. The title text is
        // hidden in one case and shown in the other, so both branches set its visibility
        // explicitly.
        if (isNetworkConnected()) {
            requireView().findViewById<ImageView>(R.id.cardPlaceholderImage)
                .setImageResource(R.drawable.transaction_placeholder)
            requireView().findViewById<TextView>(R.id.cardPlaceholderTitleText).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.cardPlaceholderText).text =
                getString(R.string.no_transactions_placeholder)
        }
        else {
            requireView().findViewById<ImageView>(R.id.cardPlaceholderImage)
                .setImageResource(R.drawable.no_internet_connection_placeholder)
            requireView().findViewById<TextView>(R.id.cardPlaceholderTitleText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.cardPlaceholderTitleText).text =
                getString(R.string.no_internet_title)
            requireView().findViewById<TextView>(R.id.cardPlaceholderText).text =
                getString(R.string.no_internet)
        }
    }

    private fun showCardRecyclerView() {
        requireView().findViewById<LinearLayout>(R.id.cardsPlaceholderLayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.transactionsWrapperLayout).visibility = View.VISIBLE
    }

    private fun setTitle() {
        // String.format puts transactionsCount into the resource's format string: 5 after a load
        // of five records, 0 after any placeholder display.
        val formattedString = String.format(getString(R.string.transaction_history_d), transactionsCount)
        requireView().findViewById<TextView>(R.id.transactionsTitleTV).text = formattedString
    }
}

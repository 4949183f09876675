/*
 * Loads the user's bank cards, shows them as swipeable pages with tabs, and lets the user pay with
 * the selected card, either for a standard payment or for a merchant passed in the intent.
 * onCreate shows a loading screen and calls getCards. Its callback stores the cards, reads the
 * action type from the intent, and hands off to showPlaceholderOrRecyclerView, which shows either
 * placeholders or the card list. The pay button's click handler maps the selected tab to an entry
 * in bankCards and calls the repository, and each result opens a dialog. Those dialogs finish the
 * activity, sometimes with a HomeActivity result code, or open history.
 */
package com.pelnovo.mybillpayment.ui.checkout

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiGetBankCardsCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiPayCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiPaymentCallbacks
import com.pelnovo.mybillpayment.data.repository.ErrorType
import com.pelnovo.mybillpayment.model.BankCard
import com.pelnovo.mybillpayment.model.Merchant
import com.pelnovo.mybillpayment.model.transDetails
import com.pelnovo.mybillpayment.ui.checkout.recycler.CheckoutBankCardAdapter
import com.pelnovo.mybillpayment.ui.checkout.recycler.adaptercustom
import com.pelnovo.mybillpayment.ui.dialogs.detailsDialog
import com.pelnovo.mybillpayment.ui.history.HistoryActivity
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.util.kotlin.formatCurrency2
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.util.kotlin.extensions.isNetworkConnected
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showBlockingLoadingScreen

/**
 * Registers itself as a Session listener in onCreate and unregisters in onDestroy, so invalidation
 * callbacks only arrive while the activity exists.
 */
class CheckoutActivity : AppCompatActivity(), Session.SessionListener {

    private val LOG_TAG = CheckoutActivity::class.java.simpleName
    /**
     * Mirrors bankCards.size after a successful load. It stays 0 when loading fails, which routes
     * showPlaceholderOrRecyclerView to the placeholders.
     */
    private var cardCount = 0
    /**
     * Positions in this list line up with ViewPager pages and tab positions, because the adapter
     * is built from the same list. The pay handlers rely on this by indexing it with the selected
     * tab position.
     */
    internal var bankCards = listOf<BankCard>()
    private var adapterDetails: adaptercustom? = null
    /**
     * Overwritten only in the getCards success callback. After a failed load it keeps PAYMENT, but
     * then cardCount is 0 and the card list is never shown.
     */
    private  var actionType = Action.PAYMENT
    /**
     * Assigned only in the INSTANT_PAYMENT branch of showCardList, from the MERCHANT intent extra.
     */
    internal var merchant: Merchant? = null
    /**
     * Set to the number of transactions returned by a successful pay call.
     */
    internal var transactionsCount = 0
    var detailtrans= listOf<transDetails>()

    enum class Action {
        PAYMENT, INSTANT_PAYMENT
    }

    /**
     * Called through the Session listener registered in onCreate.
     */
    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances addListener in onCreate so Session no longer holds this destroyed activity or
        // calls back into it.
        Session.instance.removeListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        makeStatusBarTransparent()
        setContentView(R.layout.activity_checkout)

        toolbarSetup()

        Session.instance.addListener(this)

        // Both getCards callbacks hide this screen again. While it is shown, onBackPressed ignores
        // the back key.
        showLoadingScreen()
        getCards()
    }

    /**
     * The toolbar's up arrow finishes without setting a result, unlike finishGoToCards and
     * finishGoToHistory.
     */
    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == android.R.id.home) {
        finish()
        true
    } else super.onOptionsItemSelected(item)

    override fun onBackPressed() {
        // Back is swallowed while any loading screen is visible, so the user cannot leave
        // mid-request.
        if (!isLoadingScreenDisplayed()) super.onBackPressed()
    }

    /**
     * API Calls
     */
    private fun getCards() {
        Services.repository.getCards(object : ApiGetBankCardsCallbacks {
            override fun onSuccess(cards: List<BankCard>) {
                hideLoadingScreen()
                bankCards = cards
                cardCount = bankCards.size

                // With zero cards no adapter is attached. With exactly one card the tab strip is
                // hidden but still wired to the pager, so selectedTabPosition reads 0 for that
                // card.
                if (cardCount > 0) {
                    if (cardCount == 1) {
                        val cardTabs = findViewById<TabLayout>(R.id.cardsTabView)
                        cardTabs.visibility = View.GONE
                    }
                    val adapter = CheckoutBankCardAdapter(supportFragmentManager, cards)
                    findViewById<ViewPager>(R.id.cardsViewPager).adapter = adapter
                    // Linking the tabs to the pager keeps selectedTabPosition equal to the visible
                    // page, which the pay handlers use to pick the card.
                    findViewById<TabLayout>(R.id.cardsTabView).setupWithViewPager(findViewById(R.id.cardsViewPager))
                }
                // The action type is read only after a successful load, so it must be present in
                // the intent as an Action whenever cards come back.
                actionType = intent.getSerializableExtra(ACTION_TYPE) as Action
                showPlaceholderOrRecyclerView()
            }

            // cardCount is left unchanged here, which is 0 on the first load, so the user sees a
            // placeholder rather than an error dialog.
            override fun onFail() {
                hideLoadingScreen()
                showPlaceholderOrRecyclerView()
            }
        })
    }

    /**
     * Logic
     */
    private fun showPlaceholderOrRecyclerView() {
        // The button is made visible first. showCardPlaceholders may hide it again when there is
        // no network.
        findViewById<MaterialButton>(R.id.toMyCardOrPayButton).visibility = View.VISIBLE
        if (cardCount == 0) {
            showCardPlaceholders()
        } else {
            showCardList()
        }
    }


    private fun showCardPlaceholders() {
        findViewById<LinearLayout>(R.id.cardsPlaceholderLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.checkoutCardsLayout).visibility = View.GONE

        // Connectivity is checked at display time. If online, an empty list means the user has no
        // cards, so the button sends them to the cards screen. If offline, a no-internet message
        // is shown and the button is hidden.
        if (isNetworkConnected()) {
            findViewById<ImageView>(R.id.cardPlaceholderImage).setImageResource(R.drawable.checkout_placeholder)
            findViewById<TextView>(R.id.cardPlaceholderTitleText).visibility = View.GONE
            findViewById<TextView>(R.id.cardPlaceholderText).text = getString(R.string.checkout_no_cards_placeholder)
            findViewById<MaterialButton>(R.id.toMyCardOrPayButton).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.toMyCardOrPayButton).text = getString(R.string.go_to_my_card)
            findViewById<MaterialButton>(R.id.toMyCardOrPayButton).setOnClickListener {
                finishGoToCards()
            }
        } else {
            findViewById<ImageView>(R.id.cardPlaceholderImage).setImageResource(R.drawable.no_internet_connection_placeholder)
            findViewById<TextView>(R.id.cardPlaceholderTitleText).visibility = View.VISIBLE
            findViewById<TextView>(R.id.cardPlaceholderTitleText).text = getString(R.string.no_internet_title)
            findViewById<TextView>(R.id.cardPlaceholderText).text = getString(R.string.no_internet)
            findViewById<MaterialButton>(R.id.toMyCardOrPayButton).visibility = View.GONE
        }
    }

    private fun showCardList() {
        findViewById<LinearLayout>(R.id.cardsPlaceholderLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.checkoutCardsLayout).visibility = View.VISIBLE
        findViewById<MaterialButton>(R.id.toMyCardOrPayButton).visibility = View.VISIBLE
        findViewById<MaterialButton>(R.id.toMyCardOrPayButton).text = getString(R.string.pay)
        // The click listener is attached only for PAYMENT or INSTANT_PAYMENT. The button text is
        // set to pay in both cases.
        if(actionType == Action.PAYMENT){
            findViewById<MaterialButton>(R.id.toMyCardOrPayButton).setOnClickListener {
                showBlockingLoadingScreen(getString(R.string.processing))
                // Disabling the button keeps repeated taps from starting a second payment while
                // the request runs.
                findViewById<MaterialButton>(R.id.toMyCardOrPayButton).isEnabled = false
                val selectedTabPosition = findViewById<TabLayout>(R.id.cardsTabView).selectedTabPosition
                // Uses the card's own index field, not the tab position. For example, with cards
                // [A, B] and the second tab selected, position 1 yields B.index.
                val cardIndex = bankCards[selectedTabPosition].index
                System.out.print("=== success here $cardIndex")
                // Only the card index is passed from here. Any bill or amount details come from
                // the repository side.
                Services.repository.pay(cardIndex, object : ApiPayCallbacks {
                    override fun onSuccess(transactioncomplete: List<transDetails>) {
                        hideLoadingScreen()

                        System.out.println("=== transactioncomplete " + transactioncomplete)
                        // The dialog takes its title and button text from the arguments bundle and
                        // its transaction list from the detailtrans field. Both are set before
                        // show.
                        val dialog = detailsDialog()
                        val bundle = Bundle()
                        bundle.putString("title", getString(R.string.transactioncompleted))
                        bundle.putString("buttonText", getString(R.string.view_transaction))
                        dialog.detailtrans=transactioncomplete
                        System.out.println("=== dialog trans " + dialog.detailtrans)
                        transactionsCount = transactioncomplete.size
                        System.out.println("=== transactionsCount $transactionsCount")


                        dialog.setCallback(object : detailsDialog.Callback {
                            override fun onPositive() {
                                dialog.dismiss()
                                val intent2 =
                                    Intent(this@CheckoutActivity, HistoryActivity::class.java)

                                // CLEAR_TASK combined with NEW_TASK empties the current task, so
                                // history becomes the only screen and this checkout and the
                                // screens below it are removed.
                                intent2.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent2)
                            }

                            override fun onNegative() {
                                dialog.dismiss()
                            }
                        })
                        dialog.arguments = bundle
                        dialog.show(supportFragmentManager, "CustomDialog")


                    }
                    override fun onFail(responseString: String) {
                        hideLoadingScreen()
                        // An empty response string is treated as a connection failure. A non-empty
                        // one is shown verbatim as the failure reason. Both dialogs finish the
                        // activity without a result code.
                        if (responseString.isEmpty()) {
                            showCustomDialog(
                                getString(R.string.connection_error),
                                getString(R.string.connection_error_caption),
                                getString(R.string.Ok),
                                R.drawable.rounded_dialog_orange_button,
                                callback = ::finish
                            )
                        } else {
                            showCustomDialog(
                                getString(R.string.transaction_not_successful),
                                responseString,
                                getString(R.string.back),
                                R.drawable.rounded_dialog_red_button,
                                callback = ::finish
                            )
                        }
                    }
                })
            }
        }else if (actionType == Action.INSTANT_PAYMENT) {
            try {
                // getParcelableExtra yields null when the extra is absent, and the cast to a
                // non-null Merchant then throws. The catch below handles that, and the layout is
                // never made visible.
                merchant = intent.getParcelableExtra<Merchant>(MERCHANT) as Merchant
                findViewById<ConstraintLayout>(R.id.QrCodeLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.paymentToTV).text = merchant?.name
                // merchant was just assigned from the intent, so the non-null assertion holds
                // here.
                val total = formatCurrency2(merchant!!.amount)
                findViewById<TextView>(R.id.totalAmountToTV).text = total

                findViewById<MaterialButton>(R.id.toMyCardOrPayButton).setOnClickListener {
                    showBlockingLoadingScreen(getString(R.string.processing))
                    val selectedTabPosition =
                        findViewById<TabLayout>(R.id.cardsTabView).selectedTabPosition
                    val cardIndex = bankCards[selectedTabPosition].index
                    // merchant is assigned before this listener is attached, so the assertion
                    // below holds unless merchant is reassigned later.
                    Services.repository.payQrTransaction(
                        cardIndex,
                        merchant!!,
                        object : ApiPaymentCallbacks {
                            override fun onSuccess(responseString: String) {
                                hideLoadingScreen()
                                // On success the dialog's button finishes with the history result
                                // code, so the caller can open the transaction history.
                                showCustomDialog(
                                    getString(R.string.transaction),
                                    getString(R.string.successful_transaction_caption),
                                    getString(R.string.view_transaction),
                                    R.drawable.rounded_dialog_green_button,
                                    callback = ::finishGoToHistory
                                )
                            }

                            override fun onFail(errorType: ErrorType) {
                                hideLoadingScreen()

                                // Wi-Fi and server errors finish with the history result code.
                                // OTHER_ERROR finishes without one. Any other ErrorType only hides
                                // the loading screen and leaves checkout open.
                                when (errorType) {
                                    ErrorType.WIFI_ERROR, ErrorType.SERVER_ERROR -> showCustomDialog(
                                        getString(R.string.connection_error),
                                        getString(R.string.connection_error_caption),
                                        getString(R.string.Ok),
                                        R.drawable.rounded_dialog_orange_button,
                                        callback = ::finishGoToHistory
                                    )
                                    ErrorType.OTHER_ERROR -> showCustomDialog(
                                        getString(R.string.transaction_not_successful),
                                        getString(R.string.transaction_not_successful_caption),
                                        getString(R.string.back),
                                        R.drawable.rounded_dialog_red_button,
                                        callback = ::finish
                                    )
                                    else -> {}
                                }
                            }
                        })
                }

            }catch (e: Exception){
                // Without a merchant in the intent the QR payment section stays hidden
            }

        }
    }


    private fun finishGoToCards() {
        // The caller tells this result apart from GO_TO_HISTORY_FLAG, which finishGoToHistory sets.
        setResult(HomeActivity.GO_TO_CARD_FLAG)
        finish()
    }

    /**
     * Used as the dialog callback both after a successful QR payment and after QR connection
     * errors.
     */
    internal fun finishGoToHistory() {
        setResult(HomeActivity.GO_TO_HISTORY_FLAG)
        finish()
    }
    companion object {
        /**
         * ACTION_TYPE must carry a serializable Action. MERCHANT must carry a Merchant parcelable
         * whenever the action is INSTANT_PAYMENT.
         */
        const val ACTION_TYPE = "EXTRA_EXTION_TYPE"
        const val MERCHANT = "EXTRA_MERCHANT"
        const val CHECKOUT_GO_TO_CARD_REQUEST_CODE = 929
    }
}

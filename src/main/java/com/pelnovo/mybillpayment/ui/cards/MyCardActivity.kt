/*
 * Lists the user's saved bank cards. Each onResume shows a loading screen and asks the repository
 * for the cards. Success and failure both end in showCards, which stores the list, toggles the
 * empty placeholder and installs a fresh BankCardRecyclerAdapter. Adding and editing both open
 * AddEditCardActivity with a CARD_MODE extra; the add path also says whether the new card should
 * be the default, based on the last loaded list.
 */
package com.pelnovo.mybillpayment.ui.cards

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.repository.ApiGetBankCardsCallbacks
import com.pelnovo.mybillpayment.model.BankCard
import com.pelnovo.mybillpayment.ui.cards.recycler.BankCardRecyclerAdapter
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup

/**
 * The user's bank cards. A tap on a card opens it for editing; the toolbar action adds a card.
 * The list is loaded again every time the screen comes back to the front, so it shows the result
 * of an add, edit or delete.
 */
class MyCardActivity : AppCompatActivity() {

    /**
     * Holds the last list handed to showCards; it is empty until the first load ends and is set to
     * empty when a load fails.
     */
    private var bankCards = listOf<BankCard>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_my_card)
        toolbarSetup()

        // Only the layout manager is set here; the adapter comes later from showCards, once the
        // cards arrive.
        findViewById<RecyclerView>(R.id.cardsRecyclerView).layoutManager = LinearLayoutManager(this)
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs when AddEditCardActivity returns, so the list is refreshed whatever
        // the result of that screen.
        showLoadingScreen()
        getCards()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.add_card_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_cards_add_card -> {
                // The first card is made the default card.
                val intent = Intent(this, AddEditCardActivity::class.java)
                intent.putExtra(AddEditCardActivity.CARD_MODE, AddEditCardActivity.Action.ADD_CARD)
                // Example: with no cards loaded, or after a failed load, isEmpty is true and the
                // new card is flagged as the default.
                intent.putExtra("IS_DEFAULT_CARD", bankCards.isEmpty())
                startActivityForResult(intent, AddEditCardActivity.CARD_OPERATION_REQUEST_CODE)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun getCards() {
        Services.repository.getCards(object : ApiGetBankCardsCallbacks {
            override fun onSuccess(cards: List<BankCard>) {
                hideLoadingScreen()
                showCards(cards)
            }

            // On failure the screen shows the empty placeholder, the same as for a user with no
            // cards.
            override fun onFail() {
                hideLoadingScreen()
                showCards(listOf())
            }
        })
    }

    private fun showCards(cards: List<BankCard>) {
        bankCards = cards
        findViewById<LinearLayout>(R.id.cardsPlaceholderLayout).visibility = if (cards.isEmpty()) View.VISIBLE else View.GONE
        // Each load builds a new adapter that replaces the old one, instead of updating the old
        // one in place.
        val adapter = BankCardRecyclerAdapter(cards)
        adapter.callback = object : BankCardRecyclerAdapter.Callback {
            override fun onItemClicked(bundle: Bundle) {
                // The row's bundle has no mode, and AddEditCardActivity needs one.
                bundle.putSerializable(AddEditCardActivity.CARD_MODE, AddEditCardActivity.Action.EDIT_CARD)
                val intent = Intent(this@MyCardActivity, AddEditCardActivity::class.java)
                intent.putExtras(bundle)
                // Editing uses the same request code as adding; the reload in onResume picks up
                // the change.
                startActivityForResult(intent, AddEditCardActivity.CARD_OPERATION_REQUEST_CODE)
            }
        }
        findViewById<RecyclerView>(R.id.cardsRecyclerView).adapter = adapter
    }
}

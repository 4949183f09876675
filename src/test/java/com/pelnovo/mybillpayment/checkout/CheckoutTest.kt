/*
 * Drives the checkout screen under Robolectric against the server that the StandInServer rule
 * runs, using the app's real Services.repository calls. Each test logs in first, then fills the
 * cart or removes cards through repository callbacks, and waitUntil holds the test until each
 * callback sets its flag or value. Checkout is built with the PAYMENT action and used only after
 * its loading screen hides, so the card pager and the pay button already reflect the card list.
 * The tests then click the pay button and read the dialog that follows, the activity's result code
 * or the next activity started. The QR tests reach checkout through QrScannerActivity by handing
 * it a zxing scan result.
 */
package com.pelnovo.mybillpayment.checkout

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.zxing.client.android.Intents
import com.pelnovo.mybillpayment.NUMBER
import com.pelnovo.mybillpayment.PIN
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.cards.pressDialogButton
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiCartCallback
import com.pelnovo.mybillpayment.loggedIn
import com.pelnovo.mybillpayment.model.CartItem
import com.pelnovo.mybillpayment.nextActivity
import com.pelnovo.mybillpayment.shownDialog
import com.pelnovo.mybillpayment.ui.checkout.CheckoutActivity
import com.pelnovo.mybillpayment.ui.dialogs.detailsDialog
import com.pelnovo.mybillpayment.ui.history.HistoryActivity
import com.pelnovo.mybillpayment.ui.history.HistoryFragment
import com.pelnovo.mybillpayment.ui.qr.QrScannerActivity
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.visibleTexts
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    @get:Rule
    val standIn = StandInServer()

    /**
     * A getter, so each use asks Robolectric for the current application instead of keeping one
     * captured at construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Puts an item in the cart the way the top-up screen does. */
    private fun addToCart(product: String, account: String, description: String, amount: String) {
        // The repository answers through a callback, so this flag plus waitUntil keeps the test
        // from going on before the server has stored the item; a failure ends the test with the
        // server's response text.
        var added = false
        Services.repository.addItemToCart(product, account, description, amount, "", "", object : ApiCallbacks {
            override fun onSuccess(responseString: String) { added = true }
            override fun onFail(responseString: String) = fail(responseString)
        })
        waitUntil("$product in the cart") { added }
    }

    /** Checkout as the cart tab opens it, once the cards have loaded. */
    private fun openCheckout(): CheckoutActivity {
        // setup() takes the activity through create, start and resume before loaded waits on it.
        val intent = Intent(app, CheckoutActivity::class.java).putExtra(CheckoutActivity.ACTION_TYPE, CheckoutActivity.Action.PAYMENT)
        return loaded(Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup().get())
    }

    private fun loaded(checkout: CheckoutActivity): CheckoutActivity {
        // The loading screen stays up while the cards are fetched, so its hiding is the point at
        // which the card views can be read.
        waitUntil("the cards") { !checkout.isLoadingScreenDisplayed() }
        return checkout
    }

    /**
     * Typed as a plain View because the same button turns into the "Go to My cards" action when
     * the user has no cards.
     */
    private fun payButton(checkout: Activity) = checkout.findViewById<View>(R.id.toMyCardOrPayButton)

    private fun dialogTexts(screen: AppCompatActivity): List<String> {
        // Waits for a dialog and for the loading screen to be gone, so the texts read come from
        // the final dialog.
        waitUntil("a dialog") { shownDialog(screen) != null && !screen.isLoadingScreenDisplayed() }
        return visibleTexts(shownDialog(screen)!!.dialog!!.window!!.decorView)
    }

    /**
     * Reads the cart back from the server, which is how the first test shows that paying emptied
     * it.
     */
    private fun cart(): List<CartItem> {
        var items: List<CartItem>? = null
        Services.repository.getCartList(object : ApiCartCallback {
            override fun onSuccess(carts: List<CartItem>) { items = carts }
            override fun onFail() = fail("cart list")
        })
        waitUntil("the cart") { items != null }
        return items!!
    }

    @Test
    fun paysTheCartWithTheChosenCard() {
        loggedIn()
        addToCart("EASI Top-Up", "6737111222", "My phone", "10")
        addToCart("POWERInstant", "04123456789", "Home", "50")
        val checkout = openCheckout()
        assertEquals(2, checkout.findViewById<ViewPager>(R.id.cardsViewPager).adapter!!.count)
        val tabs = checkout.findViewById<TabLayout>(R.id.cardsTabView)
        assertTrue(tabs.isShown)
        tabs.getTabAt(1)!!.select() // the second card, ending 5678
        // The pager has to follow the tab, since the history later shows that both payments used
        // the card picked here.
        assertEquals(1, checkout.findViewById<ViewPager>(R.id.cardsViewPager).currentItem)

        payButton(checkout).performClick()
        // Checked straight after the click, before any waiting: while the payment request is in
        // flight the loading screen is up and the button is disabled.
        assertTrue("blocked while paying", checkout.isLoadingScreenDisplayed() && !payButton(checkout).isEnabled)
        waitUntil("the paid items") { shownDialog(checkout) is detailsDialog }
        val dialog = shownDialog(checkout)!!.dialog!!
        val items = dialog.findViewById<RecyclerView>(R.id.detailsRecyclerView)
        // The rows are laid out after the dialog appears, so they get their own wait.
        waitUntil("the rows") { items.childCount == 2 }
        // Each row's first text is a reference number, which drop(1) skips here and the history
        // check matches against refNo.
        val rows = (0 until 2).map { visibleTexts(items.getChildAt(it)) }
        assertEquals(listOf("EASI Top-Up", "10.00"), rows[0].drop(1))
        assertEquals(listOf("POWERInstant", "50.00"), rows[1].drop(1))
        val tick = items.getChildAt(0).findViewById<ImageView>(R.id.status).drawable
        // The status icon is compared by the resource it was created from; a tick is expected for
        // an accepted item.
        assertEquals(R.drawable.tick, shadowOf(tick).createdFromResId)

        dialog.findViewById<View>(R.id.dialogButton).performClick()
        val historyIntent = shadowOf(app).peekNextStartedActivity()
        // NEW_TASK together with CLEAR_TASK removes checkout and everything under it, so Back from
        // history can't return to the paid checkout.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, historyIntent.flags)
        val history = nextActivity(HistoryActivity::class.java)
        val fragment = history.supportFragmentManager.fragments.filterIsInstance<HistoryFragment>().single()
        waitUntil("the history") { fragment.transactions.size == 5 }
        // The paid records are found by reference number rather than by position among the five.
        val paid = fragment.transactions.filter { record -> rows.any { it[0] == record.refNo } }
        assertEquals(listOf("5678", "5678"), paid.map { it.cardDigits })
        assertEquals(emptyList<CartItem>(), cart())
    }

    @Test
    fun refusedAndUnreachablePaymentsSayWhy() {
        loggedIn()
        var checkout = openCheckout() // nothing in the cart: the stand-in refuses the payment
        payButton(checkout).performClick()
        assertEquals(listOf("Transaction not successful", "Your cart is empty", "Back"), dialogTexts(checkout))
        pressDialogButton(checkout, "Back")
        // Pressing Back on the refusal dialog finishes checkout.
        assertTrue(checkout.isFinishing)

        checkout = openCheckout()
        // The server stops after checkout has loaded its cards, so only the payment call fails and
        // the dialog reports the connection instead of a server text.
        standIn.server.stop()
        payButton(checkout).performClick()
        assertEquals("Connection error", dialogTexts(checkout)[0])
    }

    @Test
    fun withoutCardsTheButtonLeadsToMyCards() {
        loggedIn()
        // Deletes card indexes 1 and 2 with the same MOBILE_DELETECARD request the app sends,
        // leaving the user with no cards.
        for (index in listOf("1", "2")) {
            var deleted = false
            val request = hashMapOf("command" to "MOBILE_DELETECARD", "username" to NUMBER, "pin" to PIN, "cardindex" to index)
            Services.repository.deleteCard(request, object : ApiCallbacks {
                override fun onSuccess(responseString: String) { deleted = true }
                override fun onFail(responseString: String) = fail(responseString)
            })
            waitUntil("card $index deleted") { deleted }
        }
        val checkout = openCheckout()
        // With no cards a placeholder is shown and the pay button's only text changes.
        assertTrue(checkout.findViewById<View>(R.id.cardsPlaceholderLayout).isShown)
        assertEquals("Go to My cards", visibleTexts(payButton(checkout)).single())
        payButton(checkout).performClick()
        // Instead of paying, the button finishes checkout with result code 4002 for its caller.
        assertEquals(4002, shadowOf(checkout).resultCode)
        assertTrue(checkout.isFinishing)
    }

    /** The scanner as the toolbar's scan action opens it, handed the scanned text as zxing returns it. */
    private fun scan(text: String): QrScannerActivity {
        // setup() runs onCreate, which starts zxing's CaptureActivity for a result straight away.
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, Intent(app, QrScannerActivity::class.java)).setup().get()
        val camera = shadowOf(scanner).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", camera.intent.component!!.className)
        // Robolectric delivers the result as if the camera screen had returned, with the text
        // under the Intents.Scan.RESULT key.
        shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        return scanner
    }

    @Test
    fun paysAMerchantByQrCode() {
        loggedIn()
        val scanner = scan("SDQ-21179")
        // The scanned code is looked up on the server before checkout starts, so the test polls
        // for the started activity.
        waitUntil("checkout") { shadowOf(scanner).peekNextStartedActivityForResult() != null }
        val started = shadowOf(scanner).peekNextStartedActivityForResult()
        // Started for a result, so checkout's result code comes back to the scanner.
        assertEquals(CheckoutActivity.CHECKOUT_GO_TO_CARD_REQUEST_CODE, started.requestCode)
        val checkout = loaded(nextActivity(CheckoutActivity::class.java))
        // The merchant name and amount come from the server's reply for the scanned code; the
        // amount is shown with a dollar sign and two decimals.
        assertEquals(listOf("AVION CAFE", "$ 77.00"),
            listOf(R.id.paymentToTV, R.id.totalAmountToTV).map { visibleTexts(checkout.findViewById(it)).single() })

        payButton(checkout).performClick()
        assertEquals(listOf("Transaction", "Your payment was successful.", "View transactions"), dialogTexts(checkout))
        pressDialogButton(checkout, "View transactions")
        assertEquals(4001, shadowOf(checkout).resultCode)

        // Handing checkout's code to the scanner makes it set that same code as its own result and
        // finish.
        shadowOf(scanner).receiveResult(started.intent, 4001, null)
        assertEquals(4001, shadowOf(scanner).resultCode)
        assertTrue(scanner.isFinishing)
    }

    @Test
    fun unknownMerchantShowsTheServersText() {
        loggedIn()
        val scanner = scan("SDQ-00000")
        // The warning shows the server's text as sent, with the scanned id in it.
        assertEquals(listOf("Warning", "Merchant id SDQ-00000 not found", "OK"), dialogTexts(scanner))
        pressDialogButton(scanner, "OK")
        assertTrue(scanner.isFinishing)
        // A failed lookup starts no checkout.
        assertNull("no checkout", shadowOf(scanner).nextStartedActivityForResult)
    }
}

/*
 * Exercises the transaction history, reached either through a tab of the home screen or as
 * HistoryActivity on its own. Each test reads the list through the title text, the attached
 * RecyclerView rows and the resource id behind each status image. Tests change what the server
 * returns with standIn.reseed or by stopping standIn.server. The pull helper plays a finger on the
 * SwipeRefreshLayout and then calls its refresh listener by reflection. Other tests cover leaving
 * the screen before its reply, recreating it, the empty and offline placeholders, and the detail
 * screen with its token copy.
 */
package com.pelnovo.mybillpayment.account

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.loggedIn
import com.pelnovo.mybillpayment.nextActivity
import com.pelnovo.mybillpayment.openHome
import com.pelnovo.mybillpayment.settle
import com.pelnovo.mybillpayment.ui.history.HistoryActivity
import com.pelnovo.mybillpayment.ui.history.HistoryFragment
import com.pelnovo.mybillpayment.ui.history.TransactionDetailActivity
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val standIn = StandInServer()

    /** The History tab of the home screen, once its list (or placeholder) is shown. */
    private fun historyTab(home: HomeActivity = openHome()): HistoryFragment {
        // The tab is picked by position, the third child of the bottom navigation view; the
        // default argument builds a new home screen only when the caller passes none.
        home.findViewById<ViewGroup>(R.id.bottomNavigationView).getChildAt(2).performClick()
        settle()
        // The cast fails the test if no fragment was added under this tag.
        val fragment = home.supportFragmentManager.findFragmentByTag("HistoryFragment") as HistoryFragment
        // The same non-empty-title wait is used for the loaded list, the no-transaction case and
        // the offline case.
        waitUntil("the history title") { title(fragment).isNotEmpty() }
        return fragment
    }

    private fun title(f: HistoryFragment) = f.requireView().findViewById<TextView>(R.id.transactionsTitleTV).text.toString()
    private fun rows(f: HistoryFragment) = f.requireView().findViewById<RecyclerView>(R.id.transactionsRecycler)
    /**
     * createdFromResId gives the drawable resource the image was loaded from, so tests compare it
     * with R.drawable ids rather than with bitmaps.
     */
    private fun statusImage(row: View) = shadowOf((row.findViewById<ImageView>(R.id.status)).drawable).createdFromResId

    /**
     * A downward pull on the list, as a finger makes it. The layout hands a pull to its listener
     * when the spinner's animation ends, at a drawn frame; Robolectric draws none, so that last
     * step is done here.
     */
    private fun pull(swipe: SwipeRefreshLayout) {
        val x = swipe.width / 2f
        // Every event has down time and event time 0 and no meta state, at the horizontal centre;
        // only the action and y change between calls.
        fun touch(action: Int, y: Float) = swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 5f)
        // The finger moves in steps from y 5 to 450 rather than in one jump, so the layout first
        // sees a drag begin and then a long overscroll before the lift at 450.
        listOf(50f, 150f, 300f, 450f).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 450f)
        // isRefreshing is true here only if the lift came after a pull long enough to trigger a
        // refresh.
        assertTrue("the pull starts the spinner", swipe.isRefreshing)
        // mListener is the layout's private field holding its OnRefreshListener; calling it
        // directly does the step a drawn frame would have done.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun historyTabListsTransactionsAndPullReloads() {
        val history = historyTab()
        // The seed yields three transactions for this account, and the test expects the newest at
        // row 0.
        assertEquals("Transaction history (3)", title(history))
        val newest = rows(history).getChildAt(0)
        assertEquals(listOf("10/12/2026", "BP2612100003", "iTunes Gift Card (US)", "14.00"), newest.texts())
        assertEquals(R.drawable.tick, statusImage(newest))

        // a failed payment reaches the server; pulling the list down shows it, with a cross
        standIn.reseed { it + "\ntxn|6737123456|11/12/2026|08:00:00|BP2612110004|EASI Top-Up|XX|5.00|1234|||6737111222||\n" }
        val swipe = history.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        pull(swipe)
        // The title changing to 4 is the sign that the reloaded list has arrived.
        waitUntil("the reloaded list") { title(history) == "Transaction history (4)" }
        settle()
        // Once the reload is shown, the spinner must have been switched off.
        assertFalse(swipe.isRefreshing)
        assertEquals(listOf("11/12/2026", "BP2612110004", "EASI Top-Up", "5.00"), rows(history).getChildAt(0).texts())
        // The added transaction takes row 0 and shows the redx drawable instead of tick.
        assertEquals(R.drawable.redx, statusImage(rows(history).getChildAt(0)))
    }

    @Test
    fun historyActivityAfterAPaymentListsTransactions() {
        loggedIn()
        // the intent CheckoutActivity starts once a payment went through
        val intent = Intent(RuntimeEnvironment.getApplication(), HistoryActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        val screen = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
        settle()
        // HistoryActivity hosts a HistoryFragment in R.id.contentFrame, looked up here by
        // container id rather than by tag.
        val history = screen.supportFragmentManager.findFragmentById(R.id.contentFrame) as HistoryFragment
        waitUntil("the history title") { title(history) == "Transaction history (3)" }
        // childCount counts attached rows, so all three rows are laid out on screen here.
        assertEquals(3, rows(history).childCount)
    }

    @Test
    fun historyLeftBeforeItsListOrTurnedKeepsOneList() {
        loggedIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), HistoryActivity::class.java)
        // Back before the list arrives (the stand-in holds its reply meanwhile): the late reply finds no screen
        val store = BackendServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(standIn.server)
        // Everything inside runs while the test holds the store object's monitor, so the screen is
        // created, backed out of and destroyed before any server work that locks the same object
        // can continue.
        synchronized(store) {
            val left = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup()
            left.get().onBackPressed()
            left.pause().stop().destroy()
        }
        // settle(1000) runs only after the lock is released, so the held work completes while no
        // screen is left to receive it.
        settle(1000)
        // the phone turned: the restored list is the only one
        val turned = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().recreate()
        settle()
        // A second HistoryFragment here would mean one was added on recreation on top of the
        // restored one.
        assertEquals(1, turned.get().supportFragmentManager.fragments.filterIsInstance<HistoryFragment>().size)
    }

    @Test
    fun noTransactionsOrNoNetworkShowsThePlaceholder() {
        // the second seeded user has made no payment
        standIn.reseed { it.replace("txn|6737123456|", "txn|6738000001|") }
        // A var, because it is replaced by the fragment of the offline home screen below.
        var history = historyTab()
        assertEquals("Transaction history (0)", title(history))
        assertEquals(listOf("You have no transactions yet"), history.requireView().findViewById<View>(R.id.cardsPlaceholderLayout).texts())
        // With no transactions, the list wrapper is GONE and only the placeholder text shows.
        assertEquals(View.GONE, history.requireView().findViewById<View>(R.id.transactionsWrapperLayout).visibility)

        // offline: the request fails and the no-internet placeholder shows
        standIn.server.stop()
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network info makes the device report no connection, on top of the
        // stopped server.
        shadowOf(cm).setActiveNetworkInfo(null)
        // A fresh HomeActivity is built so that the history request runs again under these
        // conditions.
        history = historyTab(Robolectric.buildActivity(HomeActivity::class.java).setup().get())
        assertEquals(listOf("No internet connection", "Check your connection and try again"),
            history.requireView().findViewById<View>(R.id.cardsPlaceholderLayout).texts())
    }

    @Test
    fun tappingATransactionOpensItsDetail() {
        val history = historyTab()
        // Row 1 is the second attached row, the one the trailing comment describes.
        rows(history).getChildAt(1).performClick() // POWERInstant, 50.00, with a token
        val detail = nextActivity(TransactionDetailActivity::class.java)
        // The test waits for the reference number, then reads all the detail texts at once.
        waitUntil("the detail") { detail.findViewById<TextView>(R.id.refNoTV).text.isNotEmpty() }
        // The parent of the status image is the root whose visible texts are compared in order,
        // labels and values interleaved.
        val root = detail.findViewById<View>(R.id.statusImage).parent as View
        // The token appears as five groups of four digits, each its own text.
        assertEquals(listOf("BND50.00", "Date", "05/12/2026", "Time", "18:40:11", "Reference no.", "BP2612050002",
            "Product", "POWERInstant", "Meter number", "04123456789", "Description", "Home",
            "Card", "**** **** **** 1234", "Auth no.", "771204", "Token", "5187", "4402", "9377", "1620", "5448",
            "Token sent to", "+6737123456", "Copy token"), root.texts())
        assertEquals(R.drawable.tick, shadowOf(detail.findViewById<ImageView>(R.id.statusImage).drawable).createdFromResId)

        detail.findViewById<View>(R.id.copyButtonLayout).performClick()
        val clipboard = detail.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied token is the five groups joined with no separator: 5187, 4402, 9377, 1620 and
        // 5448 give a single 20-digit string.
        assertEquals("51874402937716205448", clipboard.primaryClip!!.getItemAt(0).text)
        // the tap leaves the history list as it was (no second request replaces it)
        assertEquals(3, history.transactions.size)
        assertEquals("Transaction history (3)", title(history))
    }
}

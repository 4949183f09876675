package com.pelnovo.mybillpayment.home

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiGetBankCardsCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiPayCallbacks
import com.pelnovo.mybillpayment.model.BankCard
import com.pelnovo.mybillpayment.model.transDetails
import com.pelnovo.mybillpayment.settle
import com.pelnovo.mybillpayment.ui.dialogs.CustomDialog
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.visibleTexts
import com.pelnovo.mybillpayment.waitUntil
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream

fun HomeActivity.tab(position: Int): View = findViewById<AHBottomNavigation>(R.id.bottomNavigationView).getChildAt(position)

/** The badge text of a bottom tab, or null when it shows none. */
fun HomeActivity.badge(position: Int): String? = visibleTexts(tab(position)).getOrNull(1)

fun HomeActivity.clickTab(position: Int) {
    tab(position).performClick()
    settle(100)
}

/** The class name of the tab fragment shown in the container. */
fun HomeActivity.shownTab(): String =
    supportFragmentManager.fragments.single { it.id == R.id.fragmentContainer && !it.isHidden }.javaClass.simpleName

/** Scrolls the row into view and taps it with a finger (down and up), as RecyclerItemClickListener expects. */
fun RecyclerView.tapRow(position: Int) {
    scrollToPosition(position)
    settle(100)
    val row = findViewHolderForAdapterPosition(position)!!.itemView
    val x = (row.left + row.right) / 2f
    val y = (row.top + row.bottom) / 2f
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    settle(100)
}

fun AppCompatActivity.customDialog(tag: String): CustomDialog? {
    shadowOf(Looper.getMainLooper()).idle()
    return supportFragmentManager.findFragmentByTag(tag) as CustomDialog?
}

fun CustomDialog.texts() = visibleTexts(dialog!!.window!!.decorView)

fun CustomDialog.pressButton() {
    dialog!!.findViewById<View>(R.id.dialogBottomButton).performClick()
    settle(100)
}

fun CustomDialog.pressIcon() {
    dialog!!.findViewById<View>(R.id.dialogNegativeIcon).performClick()
    settle(100)
}

/** Puts an item into the user's cart, as the top-up screen does. */
fun addToCart(product: String, number: String, description: String, amount: String) {
    var added = false
    Services.repository.addItemToCart(product, number, description, amount, "", "", object : ApiCallbacks {
        override fun onSuccess(responseString: String) { added = true }
        override fun onFail(responseString: String) = throw AssertionError(responseString)
    })
    waitUntil("item added") { added }
}

/** Pays the whole cart with the default card, as checkout does. */
fun payCart() {
    var paid = false
    Services.repository.getCards(object : ApiGetBankCardsCallbacks {
        override fun onFail() = throw AssertionError("no cards")
        override fun onSuccess(cards: List<BankCard>) {
            Services.repository.pay(cards.first { it.isDefault }.index, object : ApiPayCallbacks {
                override fun onSuccess(transactioncomplete: List<transDetails>) { paid = true }
                override fun onFail(responseString: String) = throw AssertionError(responseString)
            })
        }
    })
    waitUntil("cart paid") { paid }
}

/** Restarts the stand-in server on its port with the seed lines that start with one of prefixes left out. */
fun StandInServer.restartWithout(vararg prefixes: String) =
    reseed { seed -> seed.lines().filterNot { line -> prefixes.any { line.startsWith(it) } }.joinToString("\n") }

/** Keeps a copy of what is printed: the stand-in server prints each request it answers (the app's own prints may run into its lines). */
class PrintedOutput : ExternalResource() {
    private val original = System.out
    private val copy = ByteArrayOutputStream()

    override fun before() {
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                original.write(b)
                synchronized(copy) { copy.write(b) }
            }
        }, true))
    }

    override fun after() = System.setOut(original)

    fun text(): String = synchronized(copy) { copy.toString() }
}

/*
 * Robolectric tests that drive the standing-order list and its add/edit screen against the server
 * of the StandInServer rule, through the same helpers the top-up tests use. Each test opens the
 * list with openFromDrawer, which logs in, waits for the products and keeps the controller in
 * drawer. A test builds the add or edit screen by hand from the intent the list started for
 * result, fills and saves it, then hands RESULT_OK back to the list with receiveResult so the list
 * reloads. Rows are read as their visible texts; storedOrders reads the server's copy for fields
 * no row shows.
 */
package com.pelnovo.mybillpayment.standingorder

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiProductsCallback
import com.pelnovo.mybillpayment.data.repository.ApiStandingOrderCallbacks
import com.pelnovo.mybillpayment.loggedIn
import com.pelnovo.mybillpayment.model.StandingOrderItem
import com.pelnovo.mybillpayment.settle
import com.pelnovo.mybillpayment.topup.dialogTexts
import com.pelnovo.mybillpayment.topup.finishesOk
import com.pelnovo.mybillpayment.topup.pickContact
import com.pelnovo.mybillpayment.topup.pickRow
import com.pelnovo.mybillpayment.topup.pressDialogButton
import com.pelnovo.mybillpayment.topup.rowWith
import com.pelnovo.mybillpayment.topup.swipe
import com.pelnovo.mybillpayment.topup.tapMenu
import com.pelnovo.mybillpayment.topup.tapRow
import com.pelnovo.mybillpayment.topup.text
import com.pelnovo.mybillpayment.ui.standingorder.AddEditStandingOrderActivity
import com.pelnovo.mybillpayment.ui.standingorder.StandingOrderActivity
import com.pelnovo.mybillpayment.ui.standingorder.StandingOrderFragment
import com.pelnovo.mybillpayment.ui.topup.AddNewTopUpActivity
import com.pelnovo.mybillpayment.ui.topup.TopUpActivity
import com.pelnovo.mybillpayment.visibleTexts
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
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StandingOrderTest {
    @get:Rule
    val standIn = StandInServer()

    /**
     * The texts of the one order the server holds at the start, in the order visibleTexts reads
     * them off its row: product, number line, description, day, amount. editOrderFromItsRow reuses
     * the first three, since changing day and amount leaves them as they were.
     */
    private val seeded = listOf("EASI Top-Up", "Phone No: 6737111222", "My phone", "Scheduled day: 5", "BND10.00")

    @Test
    fun listShowsTheOrders() {
        val screen = openFromDrawer()
        // listOf(seeded) asserts exactly one row, showing exactly these texts in this order.
        assertEquals(listOf(seeded), orders(screen))
        val icon = rowWith(list(screen), "My phone")!!.findViewById<ImageView>(R.id.topUpItemIcon)
        // createdFromResId names the drawable resource the icon was made from, so an EASI order
        // must show phoneicon.
        assertEquals(R.drawable.phoneicon, shadowOf(icon.drawable).createdFromResId)
        // turning the phone keeps one list
        val turned = drawer.recreate().get()
        // The list fills asynchronously after recreation, so the adapter is awaited before
        // counting.
        waitUntil("the orders") { list(turned).adapter != null }
        assertEquals(1, turned.supportFragmentManager.fragments.filterIsInstance<StandingOrderFragment>().size)
    }

    @Test
    fun addOrderFromTheAddAction() {
        val screen = openFromDrawer()
        val (add, request) = openAdd(screen, "POWERInstant")
        // The description "Home" comes from the saved meter account, not from anything typed.
        pickTarget(add, "04123456789")
        assertEquals("Home", add.text(R.id.descriptionET))
        add.findViewById<View>(R.id.topUpSpinnerLayout).performClick()
        add.findViewById<View>(R.id.addNewMeterLayout).performClick()
        // nextStartedActivityForResult takes the intent off the shadow's queue, so later reads see
        // only activities started after this.
        val addNew = shadowOf(add).nextStartedActivityForResult.intent
        assertEquals(AddNewTopUpActivity::class.java.name, addNew.component!!.className)
        assertEquals(TopUpActivity.TopUpType.ELECTRIC, addNew.getSerializableExtra("TOP_UP_TYPE"))
        // Back closes an open list, not the screen
        add.findViewById<View>(R.id.dayLayout).performClick()
        add.onBackPressed()
        assertEquals(View.GONE, add.findViewById<View>(R.id.daySpinnerComponent).visibility)
        assertFalse(add.isFinishing)
        // within narrows the search to the day list, because the screen holds several
        // spinnerRecyclerView views and the default decorView search would meet another one first.
        pickRow(add, R.id.dayLayout, "12", add.findViewById(R.id.daySpinnerComponent))
        add.findViewById<View>(R.id.contactsImagePowerInstant).performClick()
        pickContact(add, "+673 712 3456", "Ali")
        // "+673 712 3456" arrives as "7123456": the country code and spaces are dropped from the
        // field, while notifySms below is stored as "6737123456".
        assertEquals("7123456", add.text(R.id.phoneNumberPowerInstantET))
        // an amount outside the product's range is refused before anything is sent
        add.findViewById<EditText>(R.id.amountET).setText("600")
        add.findViewById<View>(R.id.saveButton).performClick()
        waitUntil("the refusal") { "Please enter an amount from BND 10 to BND 500." in dialogTexts(add) }
        pressDialogButton(add)
        add.findViewById<EditText>(R.id.amountET).setText("60")
        save(add)
        // The list only reloads once it gets the result for the request intent it started.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null)
        waitUntil("the new order") { orders(screen).size == 2 }
        // The new order is the second row, after the seeded one.
        assertEquals(listOf("POWERInstant", "Meter No: 04123456789", "Home", "Scheduled day: 12", "BND60.00"), orders(screen)[1])
        assertEquals("6737123456", storedOrders()[1].notifySms)
    }

    @Test
    fun desAmountTakesTheDigitsAsCents() {
        // Ten digits 1234567890 become 12345678.90: the last two are taken as cents.
        val (add, _) = openAdd(openFromDrawer(), "DES Postpaid")
        add.findViewById<EditText>(R.id.amountET).setText("1234567890")
        assertEquals("12345678.90", add.text(R.id.amountET))
    }

    @Test
    fun addDonationOrder() {
        val screen = openFromDrawer()
        val (add, request) = openAdd(screen, "Charities")
        pickTarget(add, "Orphan Care Fund")
        pickRow(add, R.id.dayLayout, "1", add.findViewById(R.id.daySpinnerComponent))
        add.findViewById<EditText>(R.id.amountET).setText("30")
        save(add)
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null)
        waitUntil("the new order") { orders(screen).size == 2 }
        // A donation row has no number line or description, so it shows four texts rather than
        // five.
        assertEquals(listOf("Charities", "Orphan Care Fund", "Scheduled day: 1", "BND30.00"), orders(screen)[1])
    }

    @Test
    fun editOrderFromItsRow() {
        val screen = openFromDrawer()
        tapRow(list(screen), "My phone")
        // Tapping a row starts the edit screen for result; the same intent builds the screen and
        // later addresses the result.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        val editing = Robolectric.buildActivity(AddEditStandingOrderActivity::class.java, request).setup()
        val edit = editing.get()
        // The stored 6737111222 appears without its 673 prefix, and it arrives asynchronously,
        // hence the wait.
        waitUntil("the order") { edit.text(R.id.phoneNumberProgresifEasiET) == "7111222" }
        assertEquals("Edit Standing Order", edit.text(R.id.activityTitle))
        pickRow(edit, R.id.amountLayout, "20", edit.findViewById(R.id.amountSpinnerComponent))
        // a call comes in meanwhile; the picked amount stays
        editing.pause().resume()
        settle()
        pickRow(edit, R.id.dayLayout, "9", edit.findViewById(R.id.daySpinnerComponent))
        save(edit)
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null)
        waitUntil("the change") { orders(screen) == listOf(seeded.take(3) + listOf("Scheduled day: 9", "BND20.00")) }
        // The server's copy of the edited order must carry this notifySms after the save.
        assertEquals("6737123456", storedOrders()[0].notifySms)
    }

    @Test
    fun deleteOrderAfterConfirm() {
        val screen = openFromDrawer()
        // A left-to-right swipe on the row asks for confirmation before anything is deleted.
        swipe(list(screen), rowWith(list(screen), "My phone")!!)
        waitUntil("the confirm") { "Are you sure you want to delete this standing order?" in dialogTexts(screen) }
        pressDialogButton(screen)
        // noStandingOrdersTV is shown only once the list has no orders.
        waitUntil("the empty list") { screen.findViewById<View>(R.id.noStandingOrdersTV).isShown }
        assertEquals(emptyList<List<String>>(), orders(screen))
    }

    @Test
    fun deleteRefusedShowsTheServersText() {
        val screen = openFromDrawer()
        swipe(list(screen), rowWith(list(screen), "My phone")!!)
        waitUntil("the confirm") { dialogTexts(screen).isNotEmpty() }
        // meanwhile the order is deleted on another phone
        var gone = false
        // Deleting the same order directly, by the index the server gives it, while the confirm is
        // open, makes the screen's own delete fail afterwards.
        Services.repository.deleteStandingOrderItem(storedOrders()[0].index, object : ApiCallbacks {
            override fun onSuccess(responseString: String) { gone = true }
            override fun onFail(responseString: String) {}
        })
        // The direct delete must have finished before the screen's delete is sent; otherwise the
        // two requests race.
        waitUntil("the other phone") { gone }
        pressDialogButton(screen)
        waitUntil("the refusal") { "Standing order not found" in dialogTexts(screen) }
    }

    /** StandingOrderActivity as the drawer opens it, after home has loaded the products. */
    private fun openFromDrawer(): StandingOrderActivity {
        // The products list is thrown away; only the successful load before the screen opens
        // matters here.
        loggedIn()
        var loaded = false
        Services.repository.getProducts(object : ApiProductsCallback {
            override fun onSuccess(products: List<String>) { loaded = true }
            override fun onFail() {}
        })
        waitUntil("the products") { loaded }
        val intent = Intent(RuntimeEnvironment.getApplication(), StandingOrderActivity::class.java)
        // Kept in drawer so listShowsTheOrders can recreate the same activity.
        drawer = Robolectric.buildActivity(StandingOrderActivity::class.java, intent).setup()
        val screen = drawer.get()
        // The orders load asynchronously; an adapter is set on the list only once they have
        // arrived.
        waitUntil("the orders") { list(screen).adapter != null }
        return screen
    }

    /**
     * Set only by openFromDrawer; reading it in a test that never called it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var drawer: ActivityController<StandingOrderActivity>

    /** The add action, and the product picked on the screen it opens. */
    private fun openAdd(screen: Activity, product: String): Pair<AddEditStandingOrderActivity, Intent> {
        tapMenu(screen, R.id.action_add_standing_order)
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        val add = Robolectric.buildActivity(AddEditStandingOrderActivity::class.java, request).setup().get()
        // The product list is searched within orderTypeSpinnerComponent, apart from the other
        // lists on the screen.
        pickRow(add, R.id.orderTypeLayout, product, add.findViewById(R.id.orderTypeSpinnerComponent))
        return add to request
    }

    /** Picks from the product's accounts or charities once they have arrived. */
    private fun pickTarget(screen: AddEditStandingOrderActivity, text: String) {
        // The accounts or charities load only after a product is picked, so their list's adapter
        // is awaited first.
        waitUntil("the list") { screen.findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter != null }
        pickRow(screen, R.id.topUpSpinnerLayout, text)
    }

    private fun save(screen: AddEditStandingOrderActivity) {
        screen.findViewById<View>(R.id.saveButton).run {
            // A disabled button fails here with "save enabled" rather than as a timeout in
            // finishesOk.
            assertTrue("save enabled", isEnabled)
            performClick()
        }
        finishesOk(screen)
    }

    private fun list(screen: Activity) = screen.findViewById<RecyclerView>(R.id.standingOrdersRecycler)

    /**
     * Only attached child views are read, so rows scrolled out of view are not counted; each row
     * becomes the list of its visible texts.
     */
    private fun orders(screen: Activity) = (0 until list(screen).childCount).map { visibleTexts(list(screen).getChildAt(it)) }

    /** The orders as the server holds them. */
    private fun storedOrders(): List<StandingOrderItem> {
        // Stays null until onSuccess; on onFail it stays null and waitUntil never sees the orders.
        var orders: List<StandingOrderItem>? = null
        Services.repository.getStandingOrder(object : ApiStandingOrderCallbacks {
            override fun onSuccess(standingOrders: List<StandingOrderItem>) { orders = standingOrders }
            override fun onFail() {}
        })
        waitUntil("the stored orders") { orders != null }
        return orders!!
    }
}

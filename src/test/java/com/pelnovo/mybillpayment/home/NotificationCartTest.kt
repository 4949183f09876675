/*
 * Drives the home screen's notifications tab and cart tab against the StandInServer rule and reads
 * the results from the RecyclerViews, tab badges and dialogs. Each test sets up its state first
 * and only then opens home, so the screen loads that state. The notifications test uses the three
 * notifications the server holds at start, and the cart tests add items with addToCart after
 * loggedIn. Badges are read by tab index, 1 for notifications and 3 for the cart, and a null badge
 * means no badge is shown. PrintedOutput is read to count the mark-read calls sent to the server.
 */
package com.pelnovo.mybillpayment.home

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.loggedIn
import com.pelnovo.mybillpayment.openHome
import com.pelnovo.mybillpayment.ui.checkout.CheckoutActivity
import com.pelnovo.mybillpayment.visibleTexts
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationCartTest {
    @get:Rule val standIn = StandInServer()
    @get:Rule val printed = PrintedOutput()

    @Test
    fun notificationsOpenMarkReadAndDelete() {
        val home = openHome()
        home.clickTab(1)
        val list = home.findViewById<RecyclerView>(R.id.notificationsRecycler)
        waitUntil("notifications") { list.childCount == 3 }
        // Two of the three notifications are unread, so the badge reads "2" before any is opened.
        assertEquals("2", home.badge(1))

        list.getChildAt(1).performClick()
        val opened = home.customDialog("NotificationDialog")!!
        assertEquals(listOf("Notification", "Your POWERInstant token for meter 04123456789 has been sent by SMS."), opened.texts().take(2))
        opened.pressButton()
        waitUntil("read") { home.badge(1) == "1" }
        // Counts occurrences by splitting: one MOBILE_READNOTE call leaves two pieces, so size - 1
        // is 1, and exactly one call is expected after a single open.
        assertEquals(1, printed.text().split("[stub] MOBILE_READNOTE").size - 1)

        // Reopens the same notification, which is now read; its icon leads to a confirmation in a
        // second NotificationDialog instead of deleting at once.
        list.getChildAt(1).performClick()
        home.customDialog("NotificationDialog")!!.pressIcon()
        val confirm = home.customDialog("NotificationDialog")!!
        assertEquals(listOf("Delete notification", "Are you sure you want to delete this notification?"), confirm.texts().take(2))
        confirm.pressButton()
        waitUntil("deleted") { list.childCount == 2 }
        assertEquals(listOf("Standing orders now support SMS notifications.", "Your EASI Top-Up of BND10.00 to 6737111222 was successful."),
            (0..1).map { visibleTexts(list.getChildAt(it))[0] })
        // The deleted notification was the one already read, so the unread count stays at 1.
        assertEquals("1", home.badge(1))
    }

    @Test
    fun scrolledCartRowsShowOnlyTheirOwnItem() {
        loggedIn()
        val items = mapOf(
            'C' to listOf("Charities", "Brunei Red Crescent", "", "10"), 'P' to listOf("POWERInstant", "04123456789", "Home", "20"),
            'Z' to listOf("Progresif ZOOM!", "6738333444", "Zoom 10GB", "10"), 'D' to listOf("DES Postpaid", "1234567890", "Office water", "30"))
        "CPCPDPPPPPZZP".forEach { val (product, number, description, amount) = items[it]!!; addToCart(product, number, description, amount) }
        val shown = mapOf(
            "Charities" to listOf("Charities", "Brunei Red Crescent", "BND10.00"),
            "POWERInstant" to listOf("POWERInstant", "Meter No: 04123456789", "Home", "BND20.00"),
            "Progresif ZOOM!" to listOf("Progresif ZOOM!", "Zoom 10GB", "BND10.00"),
            "DES Postpaid" to listOf("DES Postpaid", "Acc No: 1234567890", "Office water", "BND30.00"))
        val home = openHome()
        home.clickTab(3)
        val cart = home.findViewById<RecyclerView>(R.id.cartRecycler)
        waitUntil("cart") { cart.childCount > 0 }
        // One scroll per item, each by the height of the top row, carries the list through all 13
        // entries; after each step every visible row must show exactly the texts mapped from its
        // first text, so a field left over from a recycled row fails the match.
        repeat(13) {
            for (row in (0 until cart.childCount).map { cart.getChildAt(it) }) {
                val texts = visibleTexts(row)
                assertEquals(shown[texts[0]], texts)
                val icon = row.findViewById<ImageView>(R.id.topUpItemIcon).drawable?.let { shadowOf(it).createdFromResId }
                // Only the P item shows R.drawable.pwricon; every other row must have no drawable,
                // which catches an icon left behind by a recycled P row.
                assertEquals(texts.toString(), if (texts[0] == "POWERInstant") R.drawable.pwricon else null, icon)
            }
            cart.scrollBy(0, cart.getChildAt(0).height)
        }
    }

    @Test
    fun cartListsItemsRemovesThemAndChecksOut() {
        loggedIn()
        addToCart("EASI Top-Up", "6737111222", "My phone", "10")
        addToCart("POWERInstant", "04123456789", "Home", "20")
        val home = openHome()
        home.clickTab(3)
        val cart = home.findViewById<RecyclerView>(R.id.cartRecycler)
        waitUntil("cart") { cart.childCount == 2 }
        assertEquals(listOf("EASI Top-Up", "Phone No: 6737111222", "My phone", "BND10.00"), visibleTexts(cart.getChildAt(0)))
        assertEquals(listOf("POWERInstant", "Meter No: 04123456789", "Home", "BND20.00"), visibleTexts(cart.getChildAt(1)))
        assertEquals(R.drawable.pwricon, shadowOf(cart.getChildAt(1).findViewById<ImageView>(R.id.topUpItemIcon).drawable).createdFromResId)
        assertEquals("2", home.badge(3))

        cart.tapRow(0)
        home.customDialog("errorFragment")!!.pressButton()
        // Tapping a row opens the errorFragment dialog, and its button confirms the removal;
        // afterwards both the list and the badge drop to one.
        waitUntil("removed") { cart.childCount == 1 && home.badge(3) == "1" }
        assertEquals("POWERInstant", visibleTexts(cart.getChildAt(0))[0])

        home.findViewById<View>(R.id.checkoutButton).performClick()
        val checkout = shadowOf(home).nextStartedActivityForResult
        assertEquals(CheckoutActivity::class.java.name, checkout.intent.component!!.className)
        assertEquals(CheckoutActivity.Action.PAYMENT, checkout.intent.getSerializableExtra(CheckoutActivity.ACTION_TYPE))
        // Checkout must start CheckoutActivity for a result, with the PAYMENT action and request
        // code 929.
        assertEquals(929, checkout.requestCode)

        cart.tapRow(0)
        home.customDialog("errorFragment")!!.pressButton()
        // Removing the last item shows the placeholder text, hides the checkout button and clears
        // the badge.
        waitUntil("empty") { home.findViewById<View>(R.id.cartPlaceholderText).visibility == View.VISIBLE }
        assertEquals(View.GONE, home.findViewById<View>(R.id.checkoutButton).visibility)
        assertNull(home.badge(3))
    }
}

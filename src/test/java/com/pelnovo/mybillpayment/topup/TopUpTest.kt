/*
 * Robolectric tests of the top-up screen, the add-new-account screen and the saved list, run
 * against the server of the StandInServer rule. Each test opens TopUpActivity as the home tile
 * does with openTile, picks and types through the shared row and dialog helpers, adds to cart and
 * then reads the server's cart as product|number|description|amount lines. Screens started for
 * result are built by hand from the recorded intent, and their result is handed back with
 * receiveResult so the first screen reloads. The text extension at the end reads any TextView and
 * is shared with the standing-order tests.
 */
package com.pelnovo.mybillpayment.topup

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.nextActivity
import com.pelnovo.mybillpayment.ui.topup.AddNewTopUpActivity
import com.pelnovo.mybillpayment.ui.topup.SavedTopUpActivity
import com.pelnovo.mybillpayment.ui.topup.TopUpActivity.TopUpType
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TopUpTest {
    @get:Rule
    val standIn = StandInServer()

    @Test
    fun meterTopUpGoesIntoTheCart() {
        val screen = openTile(TopUpType.ELECTRIC).get()
        pickRow(screen, R.id.topUpSpinnerLayout, "04123456789")
        // The description is filled from the saved meter account.
        assertEquals("Home", screen.text(R.id.topUpDescriptionET))
        screen.findViewById<EditText>(R.id.amountET).setText("50")
        addToCart(screen)
        // The typed 50 reaches the cart as 50.00.
        assertEquals(listOf("POWERInstant|04123456789|Home|50.00"), cart())
    }

    @Test
    fun amountRuleOffersListTakesRangeRefusesOutOfRange() {
        // drop-down: the product's amounts, the picked one goes into the cart
        val easi = openTile(TopUpType.EASI).get()
        val amounts = easi.findViewById<AppCompatSpinner>(R.id.amountSpinner)
        waitUntil("the amounts") { amounts.adapter != null }
        // When the product offers fixed amounts, the free amount field is hidden in favour of the
        // spinner.
        assertEquals(View.GONE, easi.findViewById<View>(R.id.amountET).visibility)
        assertEquals(listOf("5", "10", "20", "30", "50"), (0 until amounts.adapter.count).map { amounts.adapter.getItem(it) })
        pickRow(easi, R.id.topUpSpinnerLayout, "6737111222")
        // Index 2 of [5, 10, 20, 30, 50] is 20, the amount the cart shows below.
        amounts.setSelection(2)
        addToCart(easi)
        // range: the bounds in the hint; an amount outside them is refused and nothing is sent
        val power = openTile(TopUpType.ELECTRIC).get()
        // The range comes with the product, so the hint only reads correctly once it has loaded.
        waitUntil("the range") { power.findViewById<EditText>(R.id.amountET).hint == "Amount (BND 10 - 500)" }
        pickRow(power, R.id.topUpSpinnerLayout, "04123456789")
        // 501 is one above the upper bound of 500.
        power.findViewById<EditText>(R.id.amountET).setText("501")
        power.findViewById<Button>(R.id.addToCartButton).performClick()
        waitUntil("the refusal") { "Please enter an amount from BND 10 to BND 500." in dialogTexts(power) }
        assertFalse(power.isFinishing)
        // Only the EASI item is in the cart: the refused power amount was never sent.
        assertEquals(listOf("EASI Top-Up|6737111222|My phone|20.00"), cart())
        // DES and Progresif Postpaid take the typed digits as cents
        val des = openTile(TopUpType.DES).get()
        des.findViewById<EditText>(R.id.amountET).setText("1234")
        // Four digits 1234 become 12.34, the last two being cents.
        assertEquals("12.34", des.text(R.id.amountET))
        des.findViewById<EditText>(R.id.amountET).setText("1234567890")
        assertEquals("12345678.90", des.text(R.id.amountET))
    }

    @Test
    fun zoomAmountStandsInForTheNumber() {
        val screen = openTile(TopUpType.PROGRESIFZOOM).get()
        // Progresif ZOOM! has no account drop-down; the cart takes "BND 20" as its number.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.topUpSpinnerLayout).visibility)
        val amounts = screen.findViewById<AppCompatSpinner>(R.id.amountpzSpinner)
        waitUntil("the amounts") { amounts.adapter != null }
        screen.findViewById<View>(R.id.lyselectdeno).performClick()
        // Index 1 of the denominations is 20, giving the number "BND 20" and the amount 20.00.
        amounts.setSelection(1)
        screen.findViewById<EditText>(R.id.topUpDescriptionPZET).setText("Zoom for Ali")
        addToCart(screen)
        assertEquals(listOf("Progresif ZOOM!|BND 20|Zoom for Ali|20.00"), cart())
    }

    @Test
    fun giftCardDenominationBringsItsPrice() {
        val screen = openTile(TopUpType.ITUNES).get()
        pickRow(screen, R.id.topUpSpinnerLayout, "25")
        // Picking the denomination 25 brings a price of 34.0; the cart keeps 25 as the number, no
        // description and 34.00 as the amount.
        waitUntil("the price") { screen.text(R.id.giftAmountET) == "34.0" }
        addToCart(screen)
        assertEquals(listOf("iTunes Gift Card (US)|25||34.00"), cart())
    }

    @Test
    fun donationFollowsTheCharitysRecurringSwitchAndDay() {
        val screen = openTile(TopUpType.CHARITY).get()
        screen.findViewById<View>(R.id.topUpSpinnerLayout).performClick()
        val charities = screen.findViewById<RecyclerView>(R.id.spinnerRecyclerView)
        // The charity logos load asynchronously, so the wait covers three rows, each with a
        // drawable set.
        waitUntil("the logos") { rows(charities).size == 3 && rows(charities).all { it.findViewById<ImageView>(R.id.topUpItemLogo).drawable != null } }
        tapRow(charities, "Children Cancer Fund")
        val recurring = screen.findViewById<Switch>(R.id.charityDefaultSwitch)
        val dayRow = screen.findViewById<View>(R.id.dayLayout)
        assertFalse(recurring.isChecked)
        // With the recurring switch off, the day row stays hidden; turning it on shows it.
        assertEquals(View.GONE, dayRow.visibility)
        recurring.performClick()
        assertEquals(View.VISIBLE, dayRow.visibility)
        pickRow(screen, R.id.dayLayout, "15", screen.findViewById(R.id.daySpinnerComponent))
        screen.findViewById<EditText>(R.id.amountET).setText("25")
        screen.findViewById<Button>(R.id.addToCartButton).performClick()
        // This charity refuses recurring donations, and the add is stopped with its message.
        waitUntil("the refusal") { "Children Cancer Fund does not accept recurring donations" in dialogTexts(screen) }
        pressDialogButton(screen)
        pickRow(screen, R.id.topUpSpinnerLayout, "Brunei Red Crescent")
        // Switching to another charity keeps the switch on and the day row shown.
        assertTrue(recurring.isChecked)
        assertEquals(View.VISIBLE, dayRow.visibility)
        addToCart(screen)
        // A donation line has no number or description.
        assertEquals(listOf("Charities|Brunei Red Crescent||25.00"), cart())
    }

    @Test
    fun favouriteOpensPrefilled() {
        // The favourite extras fill the number and description without any pick.
        val phone = openTile(TopUpType.EASI) { favourite("EASI Top-Up", "6737111222", "My phone", "") }.get()
        assertEquals("6737111222", phone.text(R.id.spinnerTV))
        assertEquals("My phone", phone.text(R.id.topUpDescriptionET))
        waitUntil("the amounts") { phone.findViewById<AppCompatSpinner>(R.id.amountSpinner).adapter != null }
        // No amount is picked, so the cart takes 5.00, the first of the offered amounts.
        addToCart(phone)
        val charity = openTile(TopUpType.CHARITY) { favourite("Charities", "Brunei Red Crescent", "", "1") }.get()
        // A recurring value of "1" turns the switch on, asynchronously, hence the wait.
        waitUntil("the recurring switch") { charity.findViewById<Switch>(R.id.charityDefaultSwitch).isChecked }
        assertEquals("Brunei Red Crescent", charity.text(R.id.spinnerTV))
        assertEquals(View.VISIBLE, charity.findViewById<View>(R.id.dayLayout).visibility)
        charity.findViewById<EditText>(R.id.amountET).setText("10")
        addToCart(charity)
        // The cart holds both items in the order they were added.
        assertEquals(listOf("EASI Top-Up|6737111222|My phone|5.00", "Charities|Brunei Red Crescent||10.00"), cart())
    }

    @Test
    fun newNumberFromContactsJoinsTheList() {
        val screen = openTile(TopUpType.EASI).get()
        val (addNew, request) = openAddNew(screen)
        assertEquals("Add new number", addNew.text(R.id.activityTitle))
        val number = addNew.findViewById<EditText>(R.id.phoneNumberET)
        number.setText("7")
        // Typing then clearing leaves the number empty but touched; with it empty, Add stays
        // disabled though a description is set.
        number.setText("")
        addNew.findViewById<EditText>(R.id.descriptionET).setText("Nobody")
        assertFalse(addNew.findViewById<View>(R.id.addButton).isEnabled)
        addNew.findViewById<View>(R.id.contactsImage).performClick()
        pickContact(addNew, "+673 888 1234", "Mum")
        // "+673 888 1234" arrives as "8881234", and the contact's name replaces the typed
        // "Nobody".
        assertEquals("8881234", addNew.text(R.id.phoneNumberET))
        assertEquals("Mum", addNew.text(R.id.descriptionET))
        addNew.findViewById<View>(R.id.addButton).performClick()
        finishesOk(addNew)
        // Handing RESULT_OK back makes the list reload; the new number then appears as 6738881234,
        // with 673 in front.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null)
        pickRow(screen, R.id.topUpSpinnerLayout, "6738881234")
        assertEquals("Mum", screen.text(R.id.topUpDescriptionET))
    }

    @Test
    fun newAccountChecksDescriptionAndShowsRefusal() {
        val (addNew, _) = openAddNew(openTile(TopUpType.DES).get())
        // DES asks for an account number instead of a phone number.
        assertEquals(View.VISIBLE, addNew.findViewById<View>(R.id.chooseaccountLayout).visibility)
        assertEquals(View.GONE, addNew.findViewById<View>(R.id.phoneNumberLayout).visibility)
        addNew.findViewById<EditText>(R.id.accountno).setText("1234567890")
        val description = addNew.findViewById<EditText>(R.id.descriptionET)
        val add = addNew.findViewById<View>(R.id.addButton)
        // 256 characters and an empty text both keep Add disabled; "Office" enables it.
        description.setText("x".repeat(256))
        assertFalse(add.isEnabled)
        description.setText("")
        assertFalse(add.isEnabled)
        description.setText("Office")
        assertTrue(add.isEnabled)
        // the product list can't be had: said, and Add can be pressed again
        standIn.server.stop()
        add.performClick()
        waitUntil("the failure") { "The server could not be reached. Please check your connection and try again." in dialogTexts(addNew) }
        assertTrue(add.isEnabled)
        pressDialogButton(addNew)
        // The lambda returns the seed unchanged, so the server comes back with the same data,
        // where 1234567890 is already saved.
        standIn.reseed { it }
        add.performClick()
        waitUntil("the refusal") { "This account is already saved" in dialogTexts(addNew) }
        assertFalse(addNew.isFinishing)
    }

    @Test
    fun savedTopUpsListAndDelete() {
        val home = openTile(TopUpType.ELECTRIC)
        val screen = home.get()
        tapMenu(screen, R.id.action_show_saved_top_up)
        // The home screen is paused and stopped as it would be under the saved list it opened.
        home.pause().stop()
        val saved = nextActivity(SavedTopUpActivity::class.java)
        val list = saved.findViewById<RecyclerView>(R.id.savedTopUpRecycler)
        waitUntil("the saved meter") { rowWith(list, "Meter No: 04123456789") != null }
        swipe(list, rowWith(list, "Meter No: 04123456789")!!)
        waitUntil("the confirm") { "Are you sure you want to delete this saved entry?" in dialogTexts(saved) }
        pressDialogButton(saved)
        // The saved meter was the only entry, so after the delete the empty-list text is shown.
        waitUntil("the empty list") { saved.findViewById<View>(R.id.noSavedTopUpTV).isShown }
        saved.finish()
        // Coming back through restart must reload the accounts, leaving the list with no items.
        home.restart().start().resume()
        waitUntil("the reload") { screen.findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter!!.itemCount == 0 }
        tapMenu(screen, R.id.action_show_saved_top_up)
        // The saved list can still be opened when nothing is saved.
        nextActivity(SavedTopUpActivity::class.java)
    }

    /**
     * Puts the extras a favourite opens the screen with; recurring is "1" for the charity and
     * empty for the phone.
     */
    private fun Intent.favourite(name: String, number: String, description: String, recurring: String) {
        putExtra("flag", "fromfavourite")
        putExtra("getfavname", name)
        putExtra("getfavnumber", number)
        putExtra("getfavdesc", description)
        putExtra("getfavrecswitch", recurring)
        addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }

    /** The "add new" row of the list, and the screen it opens for result. */
    private fun openAddNew(screen: Activity): Pair<AddNewTopUpActivity, Intent> {
        screen.findViewById<View>(R.id.topUpSpinnerLayout).performClick()
        screen.findViewById<View>(R.id.addNewMeterLayout).performClick()
        // The recorded intent both builds the add-new screen and addresses the result given back
        // to screen.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(AddNewTopUpActivity::class.java, request).setup().get() to request
    }
}

/**
 * A missing id makes findViewById return null, and reading text then throws NullPointerException.
 */
fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

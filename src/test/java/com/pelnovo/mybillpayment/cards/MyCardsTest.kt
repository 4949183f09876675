/*
 * Tests the My cards screen and its add-and-edit form against the StandInServer rule. myCards
 * keeps the ActivityController of the list, so backToMyCards can drive it through the lifecycle of
 * a return from another screen. A card is added or edited by opening the form, filling its fields
 * and confirming the dialog. The test then answers the SMS code: verify reads it from
 * standIn.server and types it into the five code fields. Results are read from the MyCardActivity
 * started afterwards. Other tests cover recycled rows showing the right card art, deletion and its
 * refusal, and the form's input checks.
 */
package com.pelnovo.mybillpayment.cards

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.pelnovo.mybillpayment.NUMBER
import com.pelnovo.mybillpayment.PIN
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.loggedIn
import com.pelnovo.mybillpayment.model.User
import com.pelnovo.mybillpayment.nextActivity
import com.pelnovo.mybillpayment.settle
import com.pelnovo.mybillpayment.shownDialog
import com.pelnovo.mybillpayment.ui.PhoneVerificationActivity
import com.pelnovo.mybillpayment.ui.cards.AddEditCardActivity
import com.pelnovo.mybillpayment.ui.cards.MyCardActivity
import com.pelnovo.mybillpayment.ui.dialogs.SuccessDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.visibleTexts
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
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
class MyCardsTest {
    @get:Rule
    val standIn = StandInServer()

    /**
     * Set only by openMyCards; calling backToMyCards first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var myCards: ActivityController<MyCardActivity>

    /** My cards as the drawer item opens it, once its list has loaded. */
    private fun openMyCards(): MyCardActivity {
        val app = RuntimeEnvironment.getApplication()
        myCards = Robolectric.buildActivity(MyCardActivity::class.java, Intent(app, MyCardActivity::class.java)).setup()
        // The loading screen going away marks the list as loaded.
        waitUntil("the card list") { !myCards.get().isLoadingScreenDisplayed() }
        return myCards.get()
    }

    /** My cards comes back to the front after the screen above it has finished. */
    private fun backToMyCards(): MyCardActivity {
        // pause, stop, restart, start, resume is the sequence an activity goes through when the
        // one above it finishes, so the list reloads as it would on return.
        myCards.pause().stop().restart().start().resume()
        waitUntil("the card list") { !myCards.get().isLoadingScreenDisplayed() }
        return myCards.get()
    }

    private fun rows(screen: Activity): List<List<String>> {
        val list = screen.findViewById<RecyclerView>(R.id.cardsRecyclerView)
        // Only rows attached to the RecyclerView are read, so a long list yields the rows on
        // screen, not the whole adapter.
        return (0 until list.childCount).map { visibleTexts(list.getChildAt(it)) }
    }

    /** Opens the card (as a person taps it) or the add action for the form, and closes its reminder. */
    private fun openForm(screen: MyCardActivity, row: Int? = null): AddEditCardActivity {
        // With no row, the add item of the options menu is clicked through the shadow; otherwise
        // the row at that child index is tapped.
        if (row == null) shadowOf(screen).clickMenuItem(R.id.action_cards_add_card)
        else screen.findViewById<RecyclerView>(R.id.cardsRecyclerView).getChildAt(row).performClick()
        val form = nextActivity(AddEditCardActivity::class.java)
        // The form opens with a reminder dialog that has to be closed before its fields are used.
        pressDialogButton(form, "Got it")
        return form
    }

    /** Answers the SMS code the stand-in sent for the card, then waits for the screen's answer. */
    private fun verify(): PhoneVerificationActivity {
        val screen = nextActivity(PhoneVerificationActivity::class.java)
        // The code is looked up for NUMBER under CARD; the wait covers the time until the request
        // that sends it has reached the server.
        waitUntil("the SMS code") { standIn.server.latestCode(NUMBER, "CARD") != null }
        val code = standIn.server.latestCode(NUMBER, "CARD")
        listOf(R.id.numberEditText1, R.id.numberEditText2, R.id.numberEditText3, R.id.numberEditText4, R.id.numberEditText5)
            .forEachIndexed { i, id -> screen.findViewById<EditText>(id).setText(code[i].toString()) }
        screen.findViewById<View>(R.id.smsVerificationNextButton).performClick()
        return screen
    }

    /**
     * Fields are filled in argument order with setText, so a later pair for the same id overwrites
     * an earlier one.
     */
    private fun type(form: Activity, vararg idsAndTexts: Pair<Int, String>) =
        idsAndTexts.forEach { (id, text) -> form.findViewById<EditText>(id).setText(text) }

    private fun next(form: Activity) = form.findViewById<MaterialButton>(R.id.addCardNextButton)

    @Test
    fun listsTheUsersCardsWithTheirArt() {
        loggedIn()
        val screen = openMyCards()
        // Each row reads bank name, masked number and expiry, in that order.
        assertEquals(
            listOf(listOf("BIBD", "**** **** **** 1234", "09/28"), listOf("Baiduri Bank", "**** **** **** 5678", "03/29")),
            rows(screen)
        )
        val row = screen.findViewById<RecyclerView>(R.id.cardsRecyclerView).getChildAt(0)
        // The images arrive after the texts, so all three are waited for on the first row.
        waitUntil("the card art, bank logo and card-type logo") {
            row.findViewById<View>(R.id.cardItemLayout).background != null &&
                row.findViewById<ImageView>(R.id.logocard).drawable != null &&
                row.findViewById<ImageView>(R.id.cardLogo).drawable != null
        }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cardsPlaceholderLayout).visibility)
    }

    @Test
    fun aRowScrolledOntoAnotherCardShowsThatCardsArt() {
        loggedIn()
        // a card of another bank, whose art no row has loaded yet, among more Baiduri cards
        standIn.reseed { seed ->
            seed + (10..17).joinToString("") { "\ncard|$NUMBER|${if (it == 11) "4111000000000001" else "43860000000000$it"}|01|30|111|0" }
        }
        // The reseed above appends eight cards for NUMBER, one per value 10 to 17; for 10 the
        // number is 4386000000000010, and only 11 gets the other prefix.
        val list = openMyCards().findViewById<RecyclerView>(R.id.cardsRecyclerView)
        // art returns the bitmap itself because the check below compares objects by identity.
        fun art(row: View) = (row.findViewById<View>(R.id.cardItemLayout).background as BitmapDrawable?)?.bitmap
        // Waits until at least two rows are attached and every attached row has its art.
        waitUntil("the art of the first rows") { list.childCount > 1 && (0 until list.childCount).all { art(list.getChildAt(it)) != null } }
        // Row 1's bitmap is the reference for what the recycled row is expected to show.
        val baiduri = art(list.getChildAt(1))
        // a quick scroll: the other bank's row shows a Baiduri card before the other art arrives
        var other: View? = null
        // At most 40 scrolls, each a quarter of the list's height.
        for (step in 1..40) {
            list.scrollBy(0, list.height / 4)
            // The view first bound at adapter position 3 is kept from then on; until that position
            // is bound, the loop just scrolls again.
            val row = other ?: list.findViewHolderForAdapterPosition(3)?.itemView ?: continue
            other = row
            // Stops once that same view is attached again at a position past 3, that is, recycled
            // for another card.
            if (row.parent == list && list.getChildAdapterPosition(row) > 3) break
        }
        // settle(1500) gives any late art time to arrive before the checks.
        settle(1500)
        assertEquals("Baiduri Bank", visibleTexts(other!!)[0])
        // assertSame requires the very bitmap object of row 1, not merely an equal image.
        assertSame(baiduri, art(other))
    }

    @Test
    fun addsACardAfterTheSmsCode() {
        loggedIn()
        val form = openForm(openMyCards())
        // Four banks in the adapter mark the bank list as loaded; the second one, index 1, is
        // picked below.
        waitUntil("the bank list") { form.findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter?.itemCount == 4 }
        form.findViewById<View>(R.id.pickBankLayout).performClick()
        settle()
        form.findViewById<RecyclerView>(R.id.spinnerRecyclerView).getChildAt(1).performClick()
        assertEquals("Baiduri", visibleTexts(form.findViewById(R.id.pickBankLayout)).single())
        type(form, R.id.cardNumberET1 to "4386", R.id.cardNumberET2 to "1111", R.id.cardNumberET3 to "2222",
            R.id.cardNumberET4 to "3333", R.id.monthET to "11", R.id.yearET to "30", R.id.cvvET to "321")
        next(form).performClick()
        // A confirmation dialog has to be accepted before the SMS step starts.
        pressDialogButton(form, "Proceed")
        val verification = verify()
        waitUntil("the success dialog") { shownDialog(verification) is SuccessDialog }
        // The verification screen finishes once its success dialog has closed, and the list comes
        // back as a newly started MyCardActivity.
        waitUntil("the success dialog to close") { verification.isFinishing }
        val list = nextActivity(MyCardActivity::class.java)
        // The two seeded cards plus the new one make three.
        waitUntil("the new card") { list.findViewById<RecyclerView>(R.id.cardsRecyclerView).adapter?.itemCount == 3 }
        // the default switch was on, so the new card is the default and comes first
        assertEquals(listOf("Baiduri Bank", "**** **** **** 3333", "11/30"), rows(list)[0])
    }

    @Test
    fun editsACardAfterTheSmsCodeAndShowsARefusal() {
        loggedIn()
        var form = openForm(openMyCards(), row = 1)
        // The form is prefilled with the card's month and year.
        assertEquals(listOf("03", "29"), listOf(R.id.monthET, R.id.yearET).map { form.findViewById<EditText>(it).text.toString() })
        assertFalse("nothing changed yet", next(form).isEnabled)
        // The changed month makes the form differ from the card, so Next is enabled; the CVV 999
        // is refused only after the SMS code.
        type(form, R.id.monthET to "04", R.id.cvvET to "999")
        next(form).performClick()
        val refused = verify()
        // The refusal counts as shown once a dialog is up and the loading screen has gone.
        waitUntil("the refusal") { shownDialog(refused) != null && !refused.isLoadingScreenDisplayed() }
        assertTrue(visibleTexts(shownDialog(refused)!!.dialog!!.window!!.decorView).contains("The CVV does not match this card"))

        // The form is opened again from the list controller kept in myCards, after bringing the
        // list back to the front.
        form = openForm(backToMyCards(), row = 1)
        type(form, R.id.monthET to "04", R.id.cvvET to "456")
        next(form).performClick()
        val verification = verify()
        waitUntil("the success dialog") { shownDialog(verification) is SuccessDialog }
        waitUntil("the success dialog to close") { verification.isFinishing }
        val list = nextActivity(MyCardActivity::class.java)
        // Waits for both cards to be attached before reading row 1.
        waitUntil("the card list") { rows(list).size == 2 }
        assertEquals(listOf("Baiduri Bank", "**** **** **** 5678", "04/29"), rows(list)[1])
    }

    @Test
    fun deletesACard() {
        Session.instance.cachedUser = User("6738000001", "654321") // the seeded user with one card
        val form = openForm(openMyCards(), row = 0)
        // The delete item of the form's options menu; its confirmation dialog follows.
        shadowOf(form).clickMenuItem(R.id.action_cards_delte_card)
        pressDialogButton(form, "Delete")
        waitUntil("the delete") { form.isFinishing }
        // The form returns RESULT_OK to the list that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        val list = backToMyCards()
        assertEquals(0, rows(list).size)
        // With no rows left, the placeholder has to be visible.
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.cardsPlaceholderLayout).visibility)
    }

    @Test
    fun deleteRefusalShowsTheServersText() {
        loggedIn()
        val form = openForm(openMyCards(), row = 1)
        // the card goes away elsewhere (another phone) before this delete arrives
        var gone = false
        // A direct repository call deletes the same card by the form's cardIndex, which is set
        // because the form was opened on an existing row.
        val request = hashMapOf("command" to "MOBILE_DELETECARD", "username" to NUMBER, "pin" to PIN, "cardindex" to form.cardIndex!!)
        Services.repository.deleteCard(request, object : ApiCallbacks {
            override fun onSuccess(responseString: String) { gone = true }
            // onFail does nothing, so a failed call leaves gone false and the wait below never
            // met.
            override fun onFail(responseString: String) {}
        })
        waitUntil("the other delete") { gone }
        shadowOf(form).clickMenuItem(R.id.action_cards_delte_card)
        pressDialogButton(form, "Delete")
        // The form shows the server's refusal in a dialog tagged ErrorDialog.
        waitUntil("the error dialog") { shownDialog(form)?.tag == "ErrorDialog" }
        assertTrue(visibleTexts(shownDialog(form)!!.dialog!!.window!!.decorView).contains("Card not found"))
        // A refused delete keeps the form open.
        assertFalse(form.isFinishing)
    }

    @Test
    fun cardFormKeepsNextDisabledForAShortNumberABadMonthOrAShortCvv() {
        loggedIn()
        val form = openForm(openMyCards())
        // A full set of values that enables Next; each case below breaks one field of it.
        val valid = arrayOf(R.id.cardNumberET1 to "4571", R.id.cardNumberET2 to "0000", R.id.cardNumberET3 to "1111",
            R.id.cardNumberET4 to "2222", R.id.monthET to "12", R.id.yearET to "30", R.id.cvvET to "123")
        type(form, *valid)
        assertTrue(next(form).isEnabled)
        // The three cases are a last group of three digits, month 13 and a two-digit CVV.
        for (wrong in listOf(R.id.cardNumberET4 to "222", R.id.monthET to "13", R.id.cvvET to "12")) {
            type(form, wrong)
            // getResourceEntryName puts the field's id name into the failure message.
            assertFalse("Next with ${form.resources.getResourceEntryName(wrong.first)}=${wrong.second}", next(form).isEnabled)
            // Retyping the valid set restores the broken field, so each case starts from a form
            // with a single fault.
            type(form, *valid)
        }
    }
}

/** Presses the button of the dialog on top, checking its caption. */
fun pressDialogButton(screen: AppCompatActivity, caption: String) {
    // Waits for any shown dialog before reading its texts.
    waitUntil("a dialog with $caption") { shownDialog(screen) != null }
    val window = shownDialog(screen)!!.dialog!!.window!!.decorView
    // When the caption is missing, the failure message lists the dialog's texts.
    assertTrue("$caption in ${visibleTexts(window)}", visibleTexts(window).contains(caption))
    // Dialog layouts use one of two button ids; dialogBottomButton is tried first, and
    // dialogButton only when it is absent.
    val button = window.findViewById<View>(R.id.dialogBottomButton) ?: window.findViewById(R.id.dialogButton)
    // Fails here if the dialog has neither button id.
    assertNotNull(button)
    button.performClick()
}

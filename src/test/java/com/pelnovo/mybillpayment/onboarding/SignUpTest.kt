/*
 * Takes a new user through sign-up: number and PIN, personal details, card, SMS code and
 * registration. It also checks the server's refusal for a number that is already registered. The
 * first test moves from screen to screen with opens and nextActivity and checks that each next
 * button stays disabled until its input is complete. The second test builds the registration
 * screen directly, with the extras the code screen would pass.
 */
package com.pelnovo.mybillpayment.onboarding

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pelnovo.mybillpayment.NUMBER
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.nextActivity
import com.pelnovo.mybillpayment.settle
import com.pelnovo.mybillpayment.ui.BankVerificationRegister
import com.pelnovo.mybillpayment.ui.PersonalInfoActivity
import com.pelnovo.mybillpayment.ui.PhoneVerificationActivity
import com.pelnovo.mybillpayment.ui.cards.AddEditCardActivity
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.ui.onboarding.OnBoardingActivity
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    @get:Rule
    val standIn = StandInServer()

    @Test
    fun signUpChecksTheNumberTakesDetailsAndCardVerifiesThePhoneAndRegisters() {
        val onBoarding = onBoarding()
        onBoarding.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val signUp = onBoarding.signUpPage()
        signUp.type(R.id.numberEditText, "7123456")
        signUp.type(R.id.pinEditText, "246810")
        signUp.type(R.id.pinEditText2, "246810")
        tap(signUp, R.id.signUpNextButton)
        // 7123456 belongs to the seeded user, so the server refuses it, and the same page is then
        // reused with a free number.
        assertEquals("This number is already registered", onBoarding.dialogCaption())
        onBoarding.pressDialogButton()
        signUp.type(R.id.numberEditText, "7999999")
        tap(signUp, R.id.signUpNextButton)

        val details = opens(PersonalInfoActivity::class.java)
        details.type(R.id.fullnameEditText, "Nur Aisyah")
        details.type(R.id.nameEditText, "Aisyah")
        details.type(R.id.emailEditText, "aisyah@")
        // An address with nothing after the @ keeps the next button disabled.
        assertFalse(enabled(details.window.decorView, R.id.personalInfoNextButton))
        details.type(R.id.emailEditText, "aisyah@example.com")
        tap(details, R.id.personalInfoNextButton)

        val card = nextActivity(AddEditCardActivity::class.java)
        card.pressDialogButton() // the reminder
        waitUntil("the bank list") { card.findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter?.itemCount == 4 }
        listOf(R.id.cardNumberET1 to "4571", R.id.cardNumberET2 to "0000", R.id.cardNumberET3 to "1111",
            R.id.cardNumberET4 to "2222", R.id.monthET to "09", R.id.yearET to "30", R.id.cvvET to "12")
            .forEach { (id, text) -> card.type(id, text) }
        // Two CVV digits keep the button disabled, and the third digit on the next line enables
        // it.
        assertFalse(enabled(card.window.decorView, R.id.addCardNextButton))
        card.type(R.id.cvvET, "123")
        tap(card, R.id.addCardNextButton)
        settle(100)
        card.pressDialogButton() // the confirmation

        val sms = nextActivity(PhoneVerificationActivity::class.java)
        // nextActivity has already taken the code screen, so any further started activity would
        // mean it was opened twice.
        assertNull("the code screen opens once", shadowOf(app).peekNextStartedActivity())
        waitUntil("the SMS code") { standIn.server.latestCode("6737999999", "REGPLUS") != null }
        // The 7999999 typed on the sign-up page is looked up here as 6737999999, the same form
        // later found in the cached user.
        sms.typeCode(standIn.server.latestCode("6737999999", "REGPLUS"))
        tap(sms, R.id.smsVerificationNextButton)
        opens(BankVerificationRegister::class.java)
        assertEquals(HomeActivity::class.java.name, waitForStart().component!!.className)
        assertEquals("6737999999", Session.instance.cachedUser!!.number)
        assertEquals("Aisyah", Session.instance.cachedUser!!.name)
    }

    @Test
    fun refusedRegistrationShowsTheServersTextAndReturnsToSignIn() {
        // as the SMS code screen opens it, for a number that is taken meanwhile
        val intent = Intent(app, BankVerificationRegister::class.java)
        ("EXTRA_PHONE_NUMBER=$NUMBER EXTRA_PIN=246810 EXTRA_FULLNAME=Nur EXTRA_NAME=Nur EXTRA_EMAIL=nur@example.com " +
            "EXTRA_FLAG=newuser CARD_NO1=4571 CARD_NO2=0000 CARD_NO3=1111 CARD_NO4=2222 CARD_YEAR=30 CARD_MONTH=09 CARD_CVV=123")
            .split(" ").map { it.split("=") }.forEach { (k, v) -> intent.putExtra(k, v) }
        val register = Robolectric.buildActivity(BankVerificationRegister::class.java, intent).setup().get()
        // NUMBER is already registered, so the refusal is expected as soon as the screen is set
        // up.
        assertEquals("This number is already registered", register.dialogCaption())
        register.pressDialogButton()
        assertEquals(OnBoardingActivity::class.java.name, waitForStart().component!!.className)
    }
}

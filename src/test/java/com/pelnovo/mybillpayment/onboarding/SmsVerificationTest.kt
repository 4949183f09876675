/*
 * Tests the SMS code screen: the resend timer, focus moving across five one-digit fields, a wrong
 * code, the right code, and a code filled from an incoming SMS. The extension helpers act on
 * whichever field has the focus. They therefore depend on the screen moving the focus itself after
 * each digit and after a backspace. Codes and message texts are read back from standIn.server by
 * number and label.
 */
package com.pelnovo.mybillpayment.onboarding

import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.android.internal.telephony.GsmAlphabet
import com.pelnovo.mybillpayment.NUMBER
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.settle
import com.pelnovo.mybillpayment.ui.PhoneVerificationActivity
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

val codeFields = listOf(R.id.numberEditText1, R.id.numberEditText2, R.id.numberEditText3, R.id.numberEditText4, R.id.numberEditText5)

/**
 * Returns null when none of the five fields has the focus, so typeCode and backspace then fail on
 * !!.
 */
fun PhoneVerificationActivity.focusedField() = codeFields.map { findViewById<EditText>(it) }.firstOrNull { it.isFocused }

/** Types the code a digit at a time into the field that has the focus, as a person would. */
fun PhoneVerificationActivity.typeCode(code: String) = code.forEach { focusedField()!!.setText(it.toString()) }

fun PhoneVerificationActivity.backspace() =
    focusedField()!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))

fun PhoneVerificationActivity.code() = codeFields.joinToString("") { findViewById<EditText>(it).text.toString() }

/** An SMS-DELIVER PDU (3GPP, GSM 7-bit) from a short sender, as the phone's radio hands it in. */
fun smsPdu(body: String): ByteArray =
    byteArrayOf(0x00, 0x04, 0x07, 0x91.toByte(), 0x76, 0x13, 0x32, 0xF4.toByte(), 0x00, 0x00,
        0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00) + GsmAlphabet.stringToGsm7BitPacked(body)

@RunWith(RobolectricTestRunner::class)
class SmsVerificationTest {
    @get:Rule
    val standIn = StandInServer()

    @Test
    fun smsCodeScreenSendsTheCodeRunsTheTimerAndLogsIn() {
        val sms = logInToSmsScreen()
        waitUntil("the SMS code") { standIn.server.latestCode(NUMBER, "LOGIN") != null }
        settle(100)
        val timer = sms.findViewById<TextView>(R.id.timerTextView)
        val resend = sms.findViewById<TextView>(R.id.resendCodeTV)
        assertTrue(timer.text.toString(), timer.text.matches(Regex("Resend code in \\d+ seconds")))
        assertEquals(ContextCompat.getColor(sms, R.color.colorGrayTextc4c4c4), resend.currentTextColor)
        // Advancing the main looper by 61 s lets the countdown finish, after which the resend link
        // changes from grey to the link colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(ContextCompat.getColor(sms, R.color.colorLink), resend.currentTextColor)

        // digits advance the focus; backspace on an empty field clears the one before
        sms.typeCode("1234")
        assertEquals(R.id.numberEditText5, sms.focusedField()!!.id)
        assertFalse(enabled(sms.window.decorView, R.id.smsVerificationNextButton))
        // After four digits the focus is on the empty fifth field; a backspace there moves back to
        // the fourth field and clears it, leaving "123". "99" then fills fields four and five, and
        // the five digits enable the button.
        sms.backspace()
        assertEquals(R.id.numberEditText4, sms.focusedField()!!.id)
        assertEquals("123", sms.code())
        sms.typeCode("99")
        assertTrue(enabled(sms.window.decorView, R.id.smsVerificationNextButton))
        tap(sms, R.id.smsVerificationNextButton)
        assertEquals("Wrong verification code", sms.dialogCaption())
        sms.pressDialogButton()

        repeat(5) { sms.backspace() }
        // The empty code shows that the five backspaces have cleared all five fields.
        assertEquals("", sms.code())
        sms.typeCode(standIn.server.latestCode(NUMBER, "LOGIN"))
        tap(sms, R.id.smsVerificationNextButton)
        assertEquals(HomeActivity::class.java.name, waitForStart().component!!.className)
    }

    @Test
    fun incomingSmsFillsTheCode() {
        val sms = logInToSmsScreen()
        waitUntil("the SMS code") { standIn.server.latestCode(NUMBER, "LOGIN") != null }
        val text = standIn.server.lastSms(NUMBER)
        // Robolectric delivers the broadcast to the app's receivers for SMS_RECEIVED_ACTION; the
        // PDU carries the text the server last sent to NUMBER.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(smsPdu(text))).putExtra("format", "3gpp"))
        settle(100)
        assertEquals(standIn.server.latestCode(NUMBER, "LOGIN"), sms.code())
        tap(sms, R.id.smsVerificationNextButton)
        assertEquals(HomeActivity::class.java.name, waitForStart().component!!.className)
    }
}

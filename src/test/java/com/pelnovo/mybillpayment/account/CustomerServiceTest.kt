/*
 * Opens the customer service screen from the home drawer and waits for the hotline number to be
 * filled in. It then checks the hours, number and address texts. It also checks the intent each
 * tappable view starts: a dial intent for the number and a view intent for each of the three
 * social buttons.
 */
package com.pelnovo.mybillpayment.account

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.nextActivity
import com.pelnovo.mybillpayment.openHome
import com.pelnovo.mybillpayment.ui.customerservice.CustomerServiceActivity
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomerServiceTest {
    @get:Rule
    val standIn = StandInServer()

    /** The action and address of the intent a tap on view starts. */
    private fun opened(view: View): Pair<String?, String?> {
        view.performClick()
        // nextStartedActivity removes the intent it returns, so each call to opened sees only what
        // its own click started; with no started intent both halves of the pair are null.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return intent?.action to intent?.dataString
    }

    @Test
    fun customerServiceShowsTheHotlineAndOpensDialerAndLinks() {
        openHome().tapDrawer(R.id.navigation_customer_service)
        val cs = nextActivity(CustomerServiceActivity::class.java)
        val number = cs.findViewById<TextView>(R.id.hotlineNumberTV)
        // The number text is empty until the screen has its data, so every later check waits on
        // it.
        waitUntil("the hotline") { number.text.isNotEmpty() }
        assertEquals("Mon-Fri 8:00am-5:00pm, Sat 8:00am-12:00pm", cs.findViewById<TextView>(R.id.hotlineHoursTV).text.toString())
        assertEquals("+673 222 3333", number.text.toString())
        assertEquals("Unit 12, Block B, Kiulap Plaza, Bandar Seri Begawan BE1518",
            cs.findViewById<TextView>(R.id.addressDescriptionTV).text.toString())

        // The dial URI is the shown number text after the tel: scheme, spaces included, so the
        // text and the intent must agree exactly.
        assertEquals(Intent.ACTION_DIAL to "tel:+673 222 3333", opened(number))
        // Each social button is checked in its own call, so the intent from one click cannot
        // satisfy the check for another.
        assertEquals(Intent.ACTION_VIEW to "https://instagram.example.com/mybillpayment", opened(cs.findViewById(R.id.instagramBTN)))
        assertEquals(Intent.ACTION_VIEW to "https://facebook.example.com/mybillpayment", opened(cs.findViewById(R.id.facebookBTN)))
        assertEquals(Intent.ACTION_VIEW to "https://wa.example.com/6732223333", opened(cs.findViewById(R.id.whatsappBTN)))
    }
}

/*
 * Tests the profile screen opened from the home drawer header. The screen starts read-only; the
 * toolbar edit action enables some fields and shows the save button, and the input is validated.
 * Saving, by the keyboard's Done action or by the button, returns the screen to read mode. Each
 * test then opens the profile again from the same home screen and checks the saved value came
 * back. fieldIds fixes the order every list comparison uses: full name, name, phone, email.
 */
package com.pelnovo.mybillpayment.account

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.navigation.NavigationView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.nextActivity
import com.pelnovo.mybillpayment.openHome
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.ui.personalinfo.EditablePersonalInfoActivity
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val standIn = StandInServer()

    private val fieldIds = listOf(R.id.fullnameEditText, R.id.nameEditText, R.id.phoneNumberEditText, R.id.emailEditText)

    /** The profile screen as the drawer header opens it, once the profile is in. */
    private fun openProfile(home: HomeActivity): EditablePersonalInfoActivity {
        home.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
            .findViewById<View>(R.id.drawerUserAccountLayout).performClick()
        val profile = nextActivity(EditablePersonalInfoActivity::class.java)
        // The email text signals that the profile has loaded, so a profile with an empty email
        // would never pass this wait.
        waitUntil("the profile") { profile.field(R.id.emailEditText).text.isNotEmpty() }
        return profile
    }

    private fun EditablePersonalInfoActivity.field(id: Int) = findViewById<EditText>(id)
    private fun EditablePersonalInfoActivity.save() = findViewById<View>(R.id.saveEditingButton)
    private fun EditablePersonalInfoActivity.edit() =
        findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_edit_info, 0)
    /**
     * Read mode needs both conditions: no field in fieldIds enabled and the save button not shown.
     */
    private fun EditablePersonalInfoActivity.readMode() = fieldIds.none { field(it).isEnabled } && !save().isShown

    @Test
    fun profileEditsTheEmailAndDoneSaves() {
        val home = openHome()
        var profile = openProfile(home)
        assertEquals(listOf("Ali Bakar", "Ali", "7123456", "ali@example.com"), fieldIds.map { profile.field(it).text.toString() })
        assertTrue(profile.readMode())

        profile.edit()
        assertEquals("Edit personal information", profile.findViewById<TextView>(R.id.personalInfoTitle).text)
        // With a full name present, only the email field becomes editable.
        assertEquals(listOf(false, false, false, true), fieldIds.map { profile.field(it).isEnabled })
        assertTrue(profile.save().isShown)
        profile.field(R.id.emailEditText).setText("ali.bakar@")
        // An address with nothing after the @ keeps save disabled; the complete one below enables
        // it.
        assertFalse(profile.save().isEnabled)
        profile.field(R.id.emailEditText).setText("ali.bakar@example.com")
        assertTrue(profile.save().isEnabled)

        // The Done action on the email field saves, just as the button does in the other test.
        profile.field(R.id.emailEditText).onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil("read mode") { profile.readMode() }
        assertEquals("Personal information", profile.findViewById<TextView>(R.id.personalInfoTitle).text)
        // Opening the profile again reads the value back, so the check covers what was saved, not
        // only what was typed.
        profile = openProfile(home)
        assertEquals("ali.bakar@example.com", profile.field(R.id.emailEditText).text.toString())
    }

    @Test
    fun anEmptyFullNameMustBeFilledWithMoreThanSpaces() {
        // The reseed empties the full-name field of the seeded profile.
        standIn.reseed { it.replace("|Ali Bakar|", "||") }
        val home = openHome()
        var profile = openProfile(home)
        // An empty full name is shown as a dash.
        assertEquals("-", profile.field(R.id.fullnameEditText).text.toString())

        profile.edit()
        // Unlike a filled-in name, an empty one becomes editable.
        assertTrue(profile.field(R.id.fullnameEditText).isEnabled)
        profile.field(R.id.fullnameEditText).setText("   ")
        // A name made only of spaces counts as empty.
        assertFalse(profile.save().isEnabled)
        profile.field(R.id.fullnameEditText).setText(" Ali Bakar ")
        assertTrue(profile.save().isEnabled)

        profile.save().performClick()
        waitUntil("read mode") { profile.readMode() }
        profile = openProfile(home)
        // Leading and trailing spaces are removed before the name is stored.
        assertEquals("Ali Bakar", profile.field(R.id.fullnameEditText).text.toString())
    }
}

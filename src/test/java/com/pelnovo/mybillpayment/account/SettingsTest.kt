/*
 * Tests the security settings screen and the change-PIN screen, both reached from the home drawer.
 * The fingerprint tests set up an enrolled device through Robolectric shadows. They then check how
 * the switch and its row read and write Session.instance.biometricsUser. The change-PIN tests type
 * into the three PIN fields and check when save is enabled. They read the outcome from the dialogs
 * tagged customDialog and successDialog and from the PINs cached in the session.
 */
package com.pelnovo.mybillpayment.account

import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.widget.EditText
import android.widget.Switch
import androidx.fragment.app.DialogFragment
import com.pelnovo.mybillpayment.NUMBER
import com.pelnovo.mybillpayment.PIN
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.model.User
import com.pelnovo.mybillpayment.nextActivity
import com.pelnovo.mybillpayment.openHome
import com.pelnovo.mybillpayment.settle
import com.pelnovo.mybillpayment.ui.settings.ChangePinActivity
import com.pelnovo.mybillpayment.ui.settings.SettingsActivity
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val standIn = StandInServer()

    /**
     * A getter with no backing field, so every use reads Session.instance anew rather than the
     * instance current when the test class was built.
     */
    private val session get() = Session.instance

    /** The device reports fingerprint hardware with one enrolled finger. */
    private fun enrolFingerprint() {
        val app = RuntimeEnvironment.getApplication()
        // Sets the three device facts a fingerprint check can look at: the system feature,
        // detected hardware and one enrolled finger.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val fingerprints = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        fingerprints.setIsHardwareDetected(true)
        fingerprints.setDefaultFingerprints(1)
    }

    private fun openSettings(): SettingsActivity {
        openHome().tapDrawer(R.id.navigation_secutiry_settings)
        return nextActivity(SettingsActivity::class.java)
    }

    private fun openChangePin(): ChangePinActivity {
        openSettings().findViewById<View>(R.id.changePinLayout).performClick()
        return nextActivity(ChangePinActivity::class.java)
    }

    private fun ChangePinActivity.enter(old: String, new: String, confirm: String) {
        findViewById<EditText>(R.id.oldPinET).setText(old)
        findViewById<EditText>(R.id.newPinET).setText(new)
        findViewById<EditText>(R.id.newPinConfirmET).setText(confirm)
    }

    @Test
    fun fingerprintSwitchStoresAndClearsTheBiometricsUser() {
        enrolFingerprint()
        val switch = openSettings().findViewById<Switch>(R.id.biometricsSwitch)
        // The row shows once a finger is enrolled, and the switch starts off because no biometrics
        // user is stored yet.
        assertTrue(switch.isShown)
        assertFalse(switch.isChecked)

        // Turning the switch on stores the logged-in user; turning it off clears that user and
        // with it the permission for that number.
        switch.performClick()
        assertEquals(NUMBER, session.biometricsUser?.number)
        assertTrue(session.isBiometricsAllowed(NUMBER))
        switch.performClick()
        assertNull(session.biometricsUser)
        assertFalse(session.isBiometricsAllowed(NUMBER))
    }

    @Test
    fun fingerprintRowHiddenWithoutEnrolmentOrWhenAnotherUserHoldsIt() {
        // Without enrolment the whole row is hidden.
        assertFalse(openSettings().findViewById<View>(R.id.biometricsLayout).isShown)

        enrolFingerprint()
        // A biometrics user with another number also hides the row for the logged-in user.
        session.biometricsUser = User("6738000001", "654321")
        assertFalse(openSettings().findViewById<View>(R.id.biometricsLayout).isShown)
    }

    @Test
    fun changePinChecksTheConfirmationThenStoresTheNewPin() {
        val screen = openChangePin()
        // Set after the screen opens so the test can check below that a PIN change also updates
        // the stored biometrics user.
        session.biometricsUser = User(NUMBER, PIN)
        val save = screen.findViewById<View>(R.id.savePinButton)
        // A confirmation one digit short keeps save disabled before the PINs are even compared.
        screen.enter(PIN, "111111", "11111")
        assertFalse(save.isEnabled)
        // Two six-digit PINs that differ do enable save; the mismatch is only caught on the tap.
        screen.enter(PIN, "111111", "222222")
        save.performClick()
        settle()
        assertEquals(listOf("PINs do not match", "The new PIN and its confirmation must be the same", "OK"),
            screen.dialogTexts("customDialog"))
        // The rejected change leaves the cached PIN untouched.
        assertEquals(PIN, session.cachedUser!!.pin)
        (screen.supportFragmentManager.findFragmentByTag("customDialog") as DialogFragment).dialog!!
            .findViewById<View>(R.id.dialogBottomButton).performClick()

        // Fixing only the confirmation is enough, because the old and new PIN fields keep their
        // text.
        screen.findViewById<EditText>(R.id.newPinConfirmET).setText("111111")
        save.performClick()
        waitUntil("the success dialog") { screen.dialogTexts("successDialog") != null }
        assertEquals(listOf("You have successfully changed your PIN."), screen.dialogTexts("successDialog"))
        // A successful change updates both the cached user and the biometrics user to the new PIN.
        assertEquals("111111", session.cachedUser!!.pin)
        assertEquals("111111", session.biometricsUser!!.pin)
        // The screen closes itself after the success dialog.
        waitUntil("the screen to close") { screen.isFinishing }
    }

    @Test
    fun refusedOrFailedPinChangeShowsADialogAndKeepsThePin() {
        val screen = openChangePin()
        // An old PIN that is not the current one gets a refusal whose text the dialog shows, and
        // the screen stays open.
        screen.enter("000000", "111111", "111111")
        screen.findViewById<View>(R.id.savePinButton).performClick()
        waitUntil("the refusal") { screen.dialogTexts("customDialog") != null }
        assertTrue(screen.dialogTexts("customDialog")!!.contains("Your current PIN is wrong"))
        assertEquals(PIN, session.cachedUser!!.pin)
        assertFalse(screen.isFinishing)

        // offline: the failed request is reported as well
        (screen.supportFragmentManager.findFragmentByTag("customDialog") as DialogFragment).dismiss()
        // The earlier dialog was dismissed first, so the wait below can only be met by a new one.
        standIn.server.stop()
        screen.enter(PIN, "111111", "111111")
        screen.findViewById<View>(R.id.savePinButton).performClick()
        waitUntil("the failure") { screen.dialogTexts("customDialog") != null }
        // The failed request leaves the cached PIN as it was.
        assertEquals(PIN, session.cachedUser!!.pin)
    }
}

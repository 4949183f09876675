/*
 * Shows the settings screen, with a row that opens ChangePinActivity and a switch that turns
 * fingerprint login on or off for the current user. The user's number is read from Session's
 * cached user when the object is constructed, before onCreate, and stays fixed for the activity's
 * life. The switch section is shown on API 23 or later, and only when this user is the biometrics
 * user or no user holds biometric permission. The device must also have fingerprint hardware with
 * at least one enrolled fingerprint. Toggling the switch writes the user's flag into Session's
 * allowed map and sets or clears Session's biometrics user.
 */
package com.pelnovo.mybillpayment.ui.settings

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.Switch

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.model.User
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup

class SettingsActivity : AppCompatActivity(), Session.SessionListener {

    @RequiresApi(Build.VERSION_CODES.M)
    var fingerprintManager: FingerprintManager? = null

    @RequiresApi(Build.VERSION_CODES.M)
    private var keyguardManager: KeyguardManager? = null

    val LOG_TAG: String = "SettingsActivity"
    val userNumber: String

    /**
     * Runs during construction, so with no cached user a NullPointerException is thrown and the
     * activity is never created.
     */
    init {

        val currentUser : User? = Session.instance.cachedUser

        if(currentUser == null) {

            throw NullPointerException()

        } else {

            userNumber = currentUser.number

        }

    }

    override fun onSessionInvalidated() {

        showInvalidSessionDialog()

    }

    override fun onDestroy() {
        super.onDestroy()
        Session.instance.removeListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_settings)
        toolbarSetup()

        Session.instance.addListener(this)

        findViewById<LinearLayout>(R.id.changePinLayout).setOnClickListener {

            val intent = Intent(this, ChangePinActivity::class.java)
            startActivity(intent)

        }

        // True when no user currently holds biometric permission, in which case the switch may be
        // offered to this user.
        val biometricLayoutVisibility: Boolean = !Session.instance.doesAnyUserHoldBiometricPermission()

        // Example: user A is the biometrics user and user B opens settings; B is not that user and
        // permission is held, so the section is hidden. When A opens it, or nobody holds
        // permission, the section is shown on API 23 and later.
        if ((Session.instance.cachedUser == Session.instance.biometricsUser || biometricLayoutVisibility) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ) {

            // The initial state is set before the listener is attached, so restoring it does not
            // write anything to Session.
            findViewById<Switch>(R.id.biometricsSwitch).isChecked = Session.instance.isBiometricsAllowed(userNumber)

            findViewById<Switch>(R.id.biometricsSwitch).setOnCheckedChangeListener { _, isChecked ->

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // The map is read, updated for this user's number and assigned back to
                    // Session; the !! requires Session to already have a map.
                    val biometricsAllowedMap: HashMap<String, Boolean> =
                        Session.instance.isFingerprintLoginAllowedMap!!
                    biometricsAllowedMap[userNumber] = isChecked
                    Session.instance.isFingerprintLoginAllowedMap = biometricsAllowedMap

                    // Turning the switch on makes the current cached user Session's biometrics
                    // user, and turning it off clears that user whatever the map holds for others.
                    if (isChecked) {

                        Session.instance.biometricsUser = Session.instance.cachedUser

                    } else if (!isChecked) {

                        Session.instance.biometricsUser = null

                    }

                } else {

                    if (isChecked) {

                        findViewById<Switch>(R.id.biometricsSwitch).isChecked = false

                        val prevMap: HashMap<String, Boolean> = Session.instance.isFingerprintLoginAllowedMap!!
                        prevMap[userNumber] = false
                        Session.instance.isFingerprintLoginAllowedMap = prevMap

                        Session.instance.biometricsUser = null

                        val biometricAlertMessage: String = getString(R.string.biometrics_warning)

                        showCustomDialog(caption = biometricAlertMessage)

                    }

                }

            }

        } else {

            findViewById<LinearLayout>(R.id.biometricsLayout).visibility = LinearLayout.GONE

        }

        // Checked after the decision above, so a device without hardware or enrolled fingerprints
        // hides the section even when the conditions above allowed it.
        if (!isAvailable(this)) {

            findViewById<LinearLayout>(R.id.biometricsLayout).visibility = LinearLayout.GONE

        }

    }

    /**
     * Both must hold: fingerprint hardware is detected and at least one fingerprint is enrolled.
     */
    @SuppressLint("RestrictedApi")
    fun isAvailable(context: Context): Boolean {

        val fingerprintManager: FingerprintManagerCompat = FingerprintManagerCompat.from(context)
        return fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {

            android.R.id.home -> {

                finish()
                true

            }

            else -> super.onOptionsItemSelected(item)

        }

    }

    /**
     * Back presses are ignored while the loading screen is displayed.
     */
    override fun onBackPressed() {

        if (!isLoadingScreenDisplayed()) {
            super.onBackPressed()
        }

    }

}

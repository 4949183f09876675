/*
 * Lets the signed-in user change their PIN. Three text fields feed nullable PIN properties whose
 * setters keep a value only when it is exactly six characters, and every edit re-evaluates whether
 * the save button is enabled. Saving, from the button or the keyboard's done action, checks that
 * the two new entries match and then sends the new and old PIN to the repository. On success the
 * PIN is written into Session's cached user, and into the biometrics user when it has the same
 * number, before a success dialog closes the screen. The activity listens to Session from onCreate
 * until onDestroy, so an invalidated session shows a dialog.
 */
package com.pelnovo.mybillpayment.ui.settings

import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.data.repository.Repository
import com.pelnovo.mybillpayment.model.User
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideKeyboard
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showSuccessDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup

class ChangePinActivity : AppCompatActivity(), Session.SessionListener,
    TextView.OnEditorActionListener {

    val LOG_TAG = "ChangePinActivity"

    /**
     * Each PIN property runs every assignment through pinSetter, so it holds either a
     * six-character string or null.
     */
    var oldPin: String? = null
        set(value) {
            field = pinSetter(value)
        }

    var newPin: String? = null
        set(value) {
            field = pinSetter(value)
        }

    var newPinConfirm: String? = null
        set(value) {
            field = pinSetter(value)
        }

    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        Session.instance.removeListener(this)
    }

    /**
     * Worked cases: "12345" and "1234567" become null, while "123456" is kept. Only the length is
     * checked, not the characters, and the null result means the field is incomplete to
     * canProceed.
     */
    private fun pinSetter(value: String?): String? {
        //if value != null and its length == 6 return value, else return null
        return if (value == null || value.length != 6) null else value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_change_pin)
        toolbarSetup()

        // Paired with removeListener in onDestroy; between the two calls onSessionInvalidated can
        // fire for this screen.
        Session.instance.addListener(this)

        // Each watcher is given its own field's id so the shared TextWatcher class knows which PIN
        // property to update.
        findViewById<EditText>(R.id.oldPinET).addTextChangedListener(TextWatcher(findViewById<EditText>(R.id.oldPinET).id))
        findViewById<EditText>(R.id.newPinET).addTextChangedListener(TextWatcher(findViewById<EditText>(R.id.newPinET).id))
        findViewById<EditText>(R.id.newPinConfirmET).addTextChangedListener(
            TextWatcher(findViewById<EditText>(R.id.newPinConfirmET).id)
        )

        findViewById<MaterialButton>(R.id.savePinButton).setOnClickListener {
            saveChanges()
        }

        // Only the confirmation field handles the done action, so pressing done there can save
        // without tapping the button.
        findViewById<EditText>(R.id.newPinConfirmET).setOnEditorActionListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            android.R.id.home -> {
                hideKeyboard()
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)

        }
    }

    override fun onBackPressed() {

        // Back presses are ignored while the loading screen is displayed.
        if (!isLoadingScreenDisplayed()) {
            super.onBackPressed()
        }

    }

    private fun updateViews() {

        // Enabled only when all three PINs are six characters long; whether the two new PINs match
        // is checked later, in checkData, at save time.
        val canProceed = canProceed()
        findViewById<MaterialButton>(R.id.savePinButton).isEnabled = canProceed

    }

    private fun canProceed(): Boolean {

        return oldPin != null && newPin != null && newPinConfirm != null

    }

    private fun saveChanges() {

        hideKeyboard()

        // Both entry points into saveChanges need the enabled button, so all three PINs are
        // non-null here, which the !! assertions below rely on.
        if (checkData()) {

            val repository: Repository = Services.repository
            // The new PIN is passed first and the old PIN second.
            repository.changePin(newPin!!, oldPin!!, object : ApiCallbacks {
                override fun onSuccess(responseString: String) {

                    val successMessage: String = getString(R.string.successfully_changed_pin)

                    // The cached user gets the new PIN and is assigned back to Session; with no
                    // cached user the safe call skips the change and null is assigned back.
                    val currentUser: User? = Session.instance.cachedUser
                    currentUser?.pin = newPin!!
                    Session.instance.cachedUser = currentUser

                    val currentBiometricsUser: User? = Session.instance.biometricsUser
                    val currentBiometricsUserNumber: String? = currentBiometricsUser?.number

                    // Example: if the biometrics user and the cached user both have number X, the
                    // biometrics user is replaced by the updated cached user so both carry the new
                    // PIN; with different numbers, or either number missing, the biometrics user
                    // is left unchanged.
                    if (currentBiometricsUserNumber != null && currentUser?.number != null) {

                        if (currentUser.number == currentBiometricsUserNumber) {
                            Session.instance.biometricsUser = currentUser
                        }

                    }

                    // The screen closes only from the dialog's callback.
                    showSuccessDialog(successMessage) {

                        finish()

                    }

                }

                override fun onFail(responseString: String) {

                    // The string passed to onFail is shown as the dialog caption, and the screen
                    // stays open with its fields intact.
                    showCustomDialog(caption = responseString)

                }

            })

        }

    }

    private fun checkData() : Boolean {

        // Compared by string equality, so "123456" against "654321" shows the mismatch dialog and
        // no request is sent.
        if(newPin != newPinConfirm) {

            val alertTitle : String = getString(R.string.pin_not_match_title)
            val alertMsg : String = getString(R.string.pin_not_match_desc)

            showCustomDialog(alertTitle, alertMsg)

            return false

        }

        return true

    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

        if(actionId == EditorInfo.IME_ACTION_DONE) {

            // The button's enabled state serves as the readiness check, so the keyboard path
            // follows the same rule as the click path.
            val canProceed : Boolean = findViewById<MaterialButton>(R.id.savePinButton).isEnabled

            if(canProceed) {

                saveChanges()

            }

        }

        // Returning false leaves the done action unconsumed, so the framework's default handling
        // still runs.
        return false

    }

    /**
     * Dispatches on the view id given at construction, looking the field ids up again on every
     * change; an id matching none of them updates no property but still refreshes the button.
     */
    private inner class TextWatcher(val viewId: Int) : android.text.TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            when (viewId) {

                findViewById<EditText>(R.id.oldPinET).id -> {
                    oldPin = s.toString()
                }

                findViewById<EditText>(R.id.newPinET).id -> {
                    newPin = s.toString()
                }

                findViewById<EditText>(R.id.newPinConfirmET).id -> {
                    newPinConfirm = s.toString()
                }

            }

            updateViews()
        }

        override fun afterTextChanged(s: Editable?) {

        }

    }

}

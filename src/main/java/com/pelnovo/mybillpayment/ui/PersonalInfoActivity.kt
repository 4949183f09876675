/*
 * Collects a new user's full name, user name and email, and keeps the Next button disabled until
 * all three hold usable values. It then sends them, with the phone number and PIN from the
 * launching intent, to the card-adding screen. Each edit field reports keystrokes to one inner
 * watcher, which writes the matching property and then re-checks whether the button may be
 * enabled. Each property's setter normalises the text or rejects it as null. A second path sends
 * the same identity data to phone verification when the SMS permission result arrives.
 */
package com.pelnovo.mybillpayment.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.PatternsCompat
import com.google.android.material.button.MaterialButton
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.model.BankCard
import com.pelnovo.mybillpayment.ui.cards.AddEditCardActivity
import com.pelnovo.mybillpayment.ui.cards.SafeClickListener
import com.pelnovo.mybillpayment.ui.onboarding.OnBoardingActivity
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import kotlinx.android.synthetic.main.activity_personal_info.*
import java.util.ArrayList

class PersonalInfoActivity : AppCompatActivity() {
    /**
     * Platform email pattern used by the email setter; the whole trimmed text must match for the
     * address to be kept.
     */
    private val pattern = PatternsCompat.EMAIL_ADDRESS

    var userFullName: String? = null
        set(value) {
            // Trims the input and stores null for blank text, so whitespace-only entries count as
            // missing; for example "  Ann " becomes "Ann" and "   " becomes null.
            field = value?.trim()?.run { if (isNotEmpty()) this else null }
        }

    var userName: String? = null
        set(value) {
            field = value?.trim()?.run { if (isNotEmpty()) this else null }
        }

    var email: String? = null
        set(value) {
            // An address that fails the pattern is stored as null, so a partly typed "ann@" keeps
            // the Next button disabled.
            field = value?.trim()?.run {
                val validEmail = pattern.matcher(this).matches()
                if (validEmail) this else null
            }
        }

    /**
     * Only its emptiness is read, to decide whether the card being added becomes the default; it
     * starts empty.
     */
    var bankCards: List<BankCard> = ArrayList()

    /**
     * Both are assigned in onCreate, before any click or permission callback can read them.
     */
    private lateinit var phoneNumber: String
    private lateinit var pin: String
    private var countryCode: String? = null


    companion object {
        const val EXTRA_FULLNAME = "EXTRA_FULLNAME"
        const val EXTRA_NAME = "EXTRA_NAME"
        const val EXTRA_EMAIL = "EXTRA_EMAIL"
        const val EXTRA_FLAG = "EXTRA_FLAG"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_personal_info)

        // Stays disabled until updateViews finds all three fields valid.
        findViewById<MaterialButton>(R.id.personalInfoNextButton).isEnabled = false

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        toolbar.navigationIcon?.setColorFilter(
            ContextCompat.getColor(
                this,
                R.color.colorPureWhite
            ), PorterDuff.Mode.SRC_ATOP
        )

        // Calling toString on a missing extra yields the text "null" rather than a null reference,
        // so these non-null fields are always initialised.
        phoneNumber = intent.extras?.getString("EXTRA_PHONE_NUMBER").toString()
        pin = intent.extras?.getString("EXTRA_PIN").toString()


        fullnameEditText.addTextChangedListener(TextWatcher(fullnameEditText.id))
        nameEditText.addTextChangedListener(TextWatcher(nameEditText.id))
        emailEditText.addTextChangedListener(TextWatcher(emailEditText.id))

        personalInfoNextButton.setSafeOnClickListener { onNextClicked(it) }

        fullnameEditText.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the soft keyboard open so the user can type into the focused full-name field
        // straight away.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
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
     * One watcher class serves all three fields, and the view id passed in decides which property
     * receives the text.
     */
    private inner class TextWatcher(val viewId: Int) : android.text.TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            when (viewId) {
                fullnameEditText.id -> {
                    // Assigning through the setter applies trimming, so the property can end up
                    // null even when the field shows text.
                    userFullName = s.toString()
                }
                nameEditText.id -> {
                    userName = s.toString()
                }
                emailEditText.id -> {
                    email = s.toString()
                }
            }

            // Runs after every keystroke in any field, so the button state follows the latest
            // values.
            updateViews()
        }
    }

    private fun updateViews() {
        personalInfoNextButton.isEnabled = canProceed()
    }


    /**
     * All three must be non-null, and the setters have already turned blank or invalid input into
     * null.
     */
    private fun canProceed(): Boolean {
        return userFullName != null && userName != null && email != null
    }


    private fun onNextClicked(view: View) {
        Intent(this, AddEditCardActivity::class.java).run {
            putExtra(EXTRA_FLAG, "newuser")
            putExtra("EXTRA_PHONE_NUMBER", phoneNumber)
            putExtra("EXTRA_PIN", pin)
            putExtra(EXTRA_FULLNAME, userFullName)
            putExtra(EXTRA_NAME, userName)
            putExtra(EXTRA_EMAIL, email)
            // The flag is true when the list is empty, which marks this first card as the default.
            putExtra("IS_DEFAULT_CARD", bankCards.isEmpty())
            putExtra("CARD_MODE", AddEditCardActivity.Action.ADD_CARD)

            startActivityForResult(this, AddEditCardActivity.CARD_OPERATION_REQUEST_CODE)
        }
    }

    // Wraps the click handler in a SafeClickListener with its default interval
    fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
        val safeClickListener = SafeClickListener {
            onSafeClick(it)
        }
        setOnClickListener(safeClickListener)
    }


    private fun isToAskSmsPermission(): Boolean {
        // True only when the session has not recorded an earlier request and RECEIVE_SMS is not
        // yet granted.
        return !Session.instance.isSmsPermissionAsked &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
    }

    private fun continueToPhoneVerification() {
        // Carries the same identity extras as onNextClicked, but without the new-user flag or the
        // card extras.
        Intent(this, PhoneVerificationActivity::class.java).run {
            putExtra("EXTRA_PHONE_NUMBER", phoneNumber)
            putExtra("EXTRA_PIN", pin)
            putExtra(EXTRA_FULLNAME, userFullName)
            putExtra(EXTRA_NAME, userName)
            putExtra(EXTRA_EMAIL, email)

            startActivity(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Request code of the SMS permission request
        if (requestCode == OnBoardingActivity.SMS_RETRIEVE_PERMISSION) {
            // Proceeds whatever the grant result, so verification continues even when the
            // permission is denied.
            continueToPhoneVerification()
        }
    }




}

/*
 * Collects sign-up input: a phone number with a country-code prefix chosen in a spinner, a PIN,
 * and a repeated PIN. Text watchers update phoneNumber and isPinValid on each edit, and
 * updateViews enables the next button only when both checks pass. Pressing next makes the host
 * OnBoardingActivity show its loading screen and sends a MOBILE_CHECKUSERNAME request for the
 * transformed number. On success it opens PersonalInfoActivity with the number and PIN as extras;
 * on failure it shows the response text in a dialog.
 */
package com.pelnovo.mybillpayment.ui.onboarding

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.ui.PersonalInfoActivity
import com.pelnovo.mybillpayment.ui.ProgressDialogCallback
import com.pelnovo.mybillpayment.ui.cards.SafeClickListener
import com.pelnovo.mybillpayment.util.kotlin.transformNumber
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog

class SignUpFragment : Fragment(), TextView.OnEditorActionListener {
    /**
     * Null unless the entered text has a length from 7 to 11, so null means no acceptable number
     * yet.
     */
    private var phoneNumber: String? = null
    private var isPinValid: Boolean = false
    private val LOG_TAG = "SignUpFragment"

    private fun setPhoneNumber(value: String?) {
        // For example, "1234567" (7 characters) is kept, while "123456" or a 12-character entry
        // sets the field to null.
        this.phoneNumber = if (value != null && value.length in 7..11)
            value
        else null
    }

    private fun setPinValid(value: Boolean) {
        // Validity is recomputed from the current text of both PIN fields: they must be equal and
        // six characters long, so "123456"/"123456" is valid and "12345"/"12345" is not.
        this.isPinValid = requireView().findViewById<EditText>(R.id.pinEditText).text.toString() ==
                requireView().findViewById<EditText>(R.id.pinEditText2).text.toString() &&
                requireView().findViewById<EditText>(R.id.pinEditText).text.length == 6
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each watcher is given its own field's id so that onTextChanged can tell which field
        // changed.
        requireView().findViewById<EditText>(R.id.numberEditText)
            .addTextChangedListener(TextWatcher(requireView().findViewById<EditText>(R.id.numberEditText).id))
        requireView().findViewById<EditText>(R.id.pinEditText).addTextChangedListener(
            TextWatcher(
                requireView().findViewById<EditText>(R.id.pinEditText).id
            )
        )
        requireView().findViewById<EditText>(R.id.pinEditText2).addTextChangedListener(
            TextWatcher(
                requireView().findViewById<EditText>(R.id.pinEditText2).id
            )
        )
        val items = resources.getStringArray(R.array.country_codes)
        // If the fragment has no context the adapter is null and the spinner shows no prefixes.
        val adapter = context?.let { ArrayAdapter(it, R.layout.item_number_spinner, items) }
        requireView().findViewById<AppCompatSpinner>(R.id.numberPrefixSpinner).adapter = adapter
        // The click goes through SafeClickListener by way of the member extension defined below.
        requireView().findViewById<MaterialButton>(R.id.signUpNextButton)
            .setSafeOnClickListener {
                signUp()
            }
        // This fragment handles editor actions for the confirmation field only.
        requireView().findViewById<EditText>(R.id.pinEditText2).setOnEditorActionListener(this)
    }

    private fun signUp() {
        // The cast assumes the host is OnBoardingActivity; any other host throws
        // ClassCastException.
        val progressDialogCallback: ProgressDialogCallback = context as OnBoardingActivity
        progressDialogCallback.onStartLoading()
        val countryCode =
            requireView().findViewById<AppCompatSpinner>(R.id.numberPrefixSpinner).selectedItem.toString()
        // The non-null assertion depends on the button being enabled only after canProceed has
        // found a phone number; a null here throws.
        val phoneNumber = transformNumber(countryCode, this.phoneNumber!!)
        Services.repository.makeBinaryApiCall(
            hashMapOf(
                "username" to phoneNumber,
                "command" to "MOBILE_CHECKUSERNAME"
            ),
            object : ApiCallbacks {
                override fun onSuccess(responseString: String) {
                    progressDialogCallback.onFinishLoading()
                    // The PIN is read from the field when the response arrives, not when the
                    // request is sent.
                    val pin = requireView().findViewById<EditText>(R.id.pinEditText).text.toString()
                    val intent = Intent(activity, PersonalInfoActivity::class.java)
                    intent.putExtra(OnBoardingActivity.EXTRA_PHONE_NUMBER, phoneNumber)
                    intent.putExtra(OnBoardingActivity.EXTRA_PIN, pin)
                    startActivity(intent)
                }

                // The loading screen is hidden before the dialog, so the failure text is not
                // covered by it.
                override fun onFail(responseString: String) {
                    progressDialogCallback.onFinishLoading()
                    showCustomDialog(caption = responseString)
                }

            })
    }

    /**
     * Declared as a member extension, so it can only be called inside this fragment.
     */
    fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
        val safeClickListener = SafeClickListener {
            onSafeClick(it)
        }
        setOnClickListener(safeClickListener)
    }

    private inner class TextWatcher constructor(val viewId: Int) :
        android.text.TextWatcher {

        override fun afterTextChanged(p0: Editable?) {}

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        /**
         * The watcher matches its stored id against the ids of the three fields, looked up again
         * on every change.
         */
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            when (viewId) {
                requireView().findViewById<EditText>(R.id.numberEditText).id -> {
                    setPhoneNumber(p0.toString())
                }
                requireView().findViewById<EditText>(R.id.pinEditText).id -> {
                    // A change in either PIN field triggers the same full recheck, so editing one
                    // field can make a pair that did not match valid.
                    setPinValid(true)
                }
                requireView().findViewById<EditText>(R.id.pinEditText2).id -> {
                    setPinValid(true)
                }
            }
            // After any change to a field, the next button's enabled state is refreshed from the
            // current checks.
            updateViews()
        }
    }

    private fun updateViews() {
        requireView().findViewById<MaterialButton>(R.id.signUpNextButton).isEnabled = canProceed()
    }

    private fun canProceed(): Boolean {
        return phoneNumber != null && isPinValid
    }

    /**
     * Returning false leaves the action unhandled, so the editor's default handling of the action
     * still applies.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE && requireView().findViewById<MaterialButton>(R.id.signUpNextButton).isEnabled) {
        }
        return false
    }
}

/*
 * Shows a login screen that takes a phone number and a six-digit PIN, switches in place to a
 * PIN-reset form, and offers fingerprint login when a cached user exists. Text watchers send each
 * edit through the validating setters of phoneNumber and pinNumber. updateViews then enables the
 * single action button only when canProceed accepts the fields of the current layout. PIN login
 * and PIN reset build command maps for Services.repository.makeBinaryApiCall, and each call is
 * wrapped in the hosting OnBoardingActivity's loading callbacks. Biometric login uses
 * FingerPrintService on API 28 and up, or DeprecatedFingerprintHandler with a keystore-backed
 * cipher on API 23 to 27, and both paths end in logInWithBiometrics.
 */
package com.pelnovo.mybillpayment.ui.onboarding

import android.Manifest
import android.app.KeyguardManager
import android.content.Context.FINGERPRINT_SERVICE
import android.content.Context.KEYGUARD_SERVICE
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.model.User
import com.pelnovo.mybillpayment.services.DeprecatedFingerprintHandler
import com.pelnovo.mybillpayment.services.FingerPrintService
import com.pelnovo.mybillpayment.ui.PhoneVerificationActivity
import com.pelnovo.mybillpayment.ui.ProgressDialogCallback
import com.pelnovo.mybillpayment.ui.cards.SafeClickListener
import com.pelnovo.mybillpayment.ui.dialogs.CustomDialog
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.util.kotlin.transformNumber
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog

import kotlinx.android.synthetic.main.fragment_login.view.*

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class LoginFragment : Fragment() {
    val LOG_TAG: String = "LoginFragment"

    private var phoneNumber: String? = null
        set(value) {
            // Only lengths 7 to 11 inclusive are kept, because the downTo progression holds every
            // value from 11 down to 7; anything else, including null, stores null, so a 6-digit
            // entry leaves canProceed false.
            if (value != null && (value.length in 11 downTo 7))
                field = value
            else field = null
        }

    private var pinNumber: String? = null
        set(value) {
            // Only exactly six characters are kept; typing a fifth or a seventh digit resets the
            // field to null, which disables the button on the next updateViews.
            if (value != null && value.length == 6)
                field = value
            else field = null
        }

    /**
     * Assigned in onViewCreated only on API 23 and up with a cached user; isFingerprintAvailable
     * dereferences it with !!, so it must run after that assignment.
     */
    private var keyguardManager: KeyguardManager? = null
    var fingerprintManager: FingerprintManager? = null
    /**
     * Assigned in useDeprecatedFingerprint only after initCipher has returned true.
     */
    private lateinit var cryptoObject: FingerprintManager.CryptoObject
    /**
     * Created by generateKey and reloaded by initCipher, which returns false through its catch
     * when this is still null.
     */
    private var keyStore: KeyStore? = null
    private lateinit var keyGenerator: KeyGenerator
    private var cipher: Cipher? = null
    var fingerprintDialog: CustomDialog? = null

    /**
     * generateKey stores the AES key under this alias and initCipher looks it up under it, so both
     * must use the same name.
     */
    private val KEY_NAME = "DEPRECATED_FINGERPRINT_KEY"

    /**
     * Read once when the fragment is constructed; a non-null value prefills the number field and
     * is the only path that can show the biometric login option.
     */
    var user: User? = Session.instance.cachedUser

    companion object {
        const val LOGIN_LAYOUT = 10
        const val FORGOT_PIN_LAYOUT = 20
    }

    /**
     * Starts in login mode; transformLayout is the only method that changes it.
     */
    var currentLayout: Int = LOGIN_LAYOUT

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stays disabled until the text watchers report valid input through updateViews.
        requireView().logInOrResetPinButton.isEnabled = false

        // Hidden by default and shown further down only when a cached user exists and every
        // fingerprint check passes.
        requireView().biometricsLoginLayout.visibility = View.GONE

        requireView().logInOrResetPinButton.setOnClickListener { onLogInClicked(it) }

        // Each watcher carries its EditText's id, so one TextWatcher class can route the text to
        // the matching field.
        requireView().numberEditText.addTextChangedListener(TextWatcher(requireView().numberEditText.id))
        requireView().pinEditText.addTextChangedListener(TextWatcher(requireView().pinEditText.id))

        requireView().forgotPinTv.setOnClickListener { onForgotPinClicked(it) }

        requireView().pinEditText.setRawInputType(Configuration.KEYBOARD_12KEY)

        val countryCodes = resources.getStringArray(R.array.country_codes)

        // With no context the adapter is null, and the spinner is left without entries.
        val adapter = this.context?.let {
            ArrayAdapter(it, R.layout.item_number_spinner, countryCodes)
        }

        requireView().numberPrefixSpinner.adapter = adapter

        if (user != null) {
            val phoneFullNumber = user!!.number
            val phoneShortNumber: String
            // A number starting with "60" loses two characters, so "60123456789" shows as
            // "123456789"; any other stored number loses three.
            if (phoneFullNumber.startsWith("60")) {
                phoneShortNumber = phoneFullNumber.substring(2)
            } else {
                phoneShortNumber = phoneFullNumber.substring(3)
            }
            requireView().numberEditText.setText(phoneShortNumber)
            // Picks the first country code whose digits, with "+" removed, start the stored
            // number; indexOfFirst gives -1 when nothing matches, and coerceAtLeast turns that
            // into the first entry.
            requireView().numberPrefixSpinner.setSelection(countryCodes.indexOfFirst { phoneFullNumber.startsWith(it.replace("+", "")) }.coerceAtLeast(0))
            requireView().pinEditText.requestFocus()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The safe cast yields null when the service is missing, and
                // isFingerprintAvailable then returns false.
                fingerprintManager =
                    requireActivity().getSystemService(FINGERPRINT_SERVICE) as? FingerprintManager
                // Keyguard Manager
                keyguardManager =
                    requireActivity().getSystemService(KEYGUARD_SERVICE) as KeyguardManager

                // Both device capability and at least one user holding biometric permission in
                // Session are required before the option is shown.
                if (isFingerprintAvailable() && Session.instance
                        .doesAnyUserHoldBiometricPermission()
                ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        requireView().biometricsLoginLayout.visibility = View.VISIBLE
                        requireView().biometricsLoginLayout.setSafeOnClickListener {
                            // The callback is set on every tap, before useBiometrics, so the
                            // success result reaches this fragment instance.
                            setBiometricsCallbacks()
                            Services.fingerPrintService.useBiometrics()
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requireView().biometricsLoginLayout.visibility = View.VISIBLE
                        requireView().biometricsLoginLayout.setSafeOnClickListener {
                            // Set on every tap; success and failure both dismiss the dialog opened
                            // by useDeprecatedFingerprint, and only success goes on to log in.
                            Services.deprecatedFingerprint?.callbacks = object :
                                DeprecatedFingerprintHandler.FingerprintCallbacks {
                                override fun onBiometricsSuccess() {
                                    fingerprintDialog?.dismiss()
                                    logInWithBiometrics()
                                }

                                override fun onBiometricsFail() {
                                    fingerprintDialog?.dismiss()
                                }
                            }
                            useDeprecatedFingerprint()
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a success callback is provided here, so no failure outcome reaches this fragment from
     * FingerPrintService.
     */
    private fun setBiometricsCallbacks() {
        Services.fingerPrintService.callback = object : FingerPrintService.Callback {
            override fun onSuccess() {
                logInWithBiometrics()
            }
        }
    }

    /**
     * This extension is scoped to the fragment and routes clicks through SafeClickListener instead
     * of a plain listener.
     */
    fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
        val safeClickListener = SafeClickListener {
            onSafeClick(it)
        }
        setOnClickListener(safeClickListener)
    }

    /**
     * An inner class so it can reach the fragment's views and fields; inside the fragment its name
     * shadows android.text.TextWatcher.
     */
    private inner class TextWatcher(val viewId: Int) : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (viewId == requireView().numberEditText.id) {
                phoneNumber = s.toString()
            } else if (viewId == requireView().pinEditText.id) {
                pinNumber = s.toString()
            }
            // Every keystroke re-evaluates the button, so a setter resetting its field to null
            // disables the button at once.
            updateViews()
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    /**
     * Runs only from the reset layout, where an enabled button means canProceed saw a non-null
     * phoneNumber, which the !! below relies on.
     */
    private fun onResetPinClicked(view: View) {
        // The cast throws unless the host activity is OnBoardingActivity.
        val callback: ProgressDialogCallback = context as OnBoardingActivity
        callback.onStartLoading()

        val prefixNumber: String = requireView().numberPrefixSpinner.selectedItem.toString()

        val number = transformNumber(prefixNumber, phoneNumber!!)

        val postInfo = HashMap<String, String>()
        postInfo.put("command", "MOBILE_FORGOTPIN")
        postInfo.put("username", number)

        Services.repository.makeBinaryApiCall(postInfo, object : ApiCallbacks {
            override fun onSuccess(responseString: String) {
                callback.onFinishLoading()

                // In the success dialog the positive button returns to the login form and the
                // negative button keeps the reset form.
                val dialog = CustomDialog().apply {
                    val bundle = Bundle()
                    bundle.putString("caption", this@LoginFragment.getString(R.string.pin_success_reset))
                    bundle.putString("buttonCaption", this@LoginFragment.getString(R.string.Ok))

                    arguments = bundle

                    this.callback = (object : CustomDialog.Callback {
                        override fun onPositive() {
                            dismiss()
                            transformLayout(LOGIN_LAYOUT)
                        }

                        override fun onNegative() {
                            dismiss()
                            transformLayout(FORGOT_PIN_LAYOUT)
                        }
                    })
                }

                // When the fragment is detached, activity is null and no dialog appears, although
                // loading has already finished.
                activity?.supportFragmentManager?.let {
                    dialog.show(
                        it,
                        "resetPinSuccessDialog"
                    )
                }
            }

            override fun onFail(responseString: String) {
                callback.onFinishLoading()
                showCustomDialog(caption = responseString)
            }
        })
    }

    /**
     * True only when Session says the prompt was never requested and RECEIVE_SMS is not granted.
     */
    private fun isToAskSmsPermission(): Boolean {
        return !Session.instance.isSmsPermissionAsked && ContextCompat.checkSelfPermission(
            requireActivity(), Manifest.permission.RECEIVE_SMS
        ) != PackageManager.PERMISSION_GRANTED
    }

    private fun onLogInClicked(view: View?) {
        // Disabled first so repeated taps cannot start a second request; it stays disabled until
        // updateViews runs again.
        requireView().logInOrResetPinButton.isEnabled = false

        // On the asking branch this method sends no login request.
        if (isToAskSmsPermission()) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.RECEIVE_SMS),
                OnBoardingActivity.SMS_RETRIEVE_PERMISSION
            )
            // Set right after the request, whatever the user answers, so this method does not ask
            // again while the flag stays set.
            Session.instance.isSmsPermissionAsked = true
        } else {
            logInWithPin()
        }
    }

    /**
     * Reads phoneNumber and pinNumber with !!, so both must have passed their setters, which an
     * enabled button in the login layout ensures.
     */
    fun logInWithPin() {
        // USE PROGRESS DIALOG CALLBACK
        val callback: ProgressDialogCallback = context as OnBoardingActivity
        callback.onStartLoading()

        val prefixNumber: String = requireView().numberPrefixSpinner.selectedItem.toString()

        val numberWithoutPrefix = phoneNumber

        val number = transformNumber(prefixNumber, numberWithoutPrefix!!)

        // login_type "PIN" sets this request apart from the "TOUCHID" request in
        // logInWithBiometrics; app_version is a fixed string.
        val userLoginTask = HashMap<String, String>()
        userLoginTask.put("command", "MOBILE_LOGIN")
        userLoginTask.put("os_type", "A")
        userLoginTask.put("os_version", Build.VERSION.SDK_INT.toString())
        userLoginTask.put("app_version", "3.3.03")
        userLoginTask.put("username", number)
        userLoginTask.put("pin", pinNumber!!)
        userLoginTask.put("login_type", "PIN")

        Services.repository.makeBinaryApiCall(userLoginTask, object : ApiCallbacks {
            override fun onSuccess(responseString: String) {

                callback.onFinishLoading()

                // CREATE CACHE USER
                user = User(number, pinNumber!!)
                // Caching the user in Session lets a later LoginFragment start with this number
                // prefilled.
                Session.instance.cachedUser = user

                // START SMS ACTIVITY
                startSmsVerificationActivity(number)
            }

            override fun onFail(responseString: String) {
                callback.onFinishLoading()
                // Re-enables the button that onLogInClicked disabled, provided the fields are
                // still valid.
                updateViews()
                showCustomDialog(caption = responseString)
            }
        })
    }

    private fun startSmsVerificationActivity(phoneNumber: String) {
        val intent = Intent(activity, PhoneVerificationActivity::class.java)
        intent.putExtra("EXTRA_PHONE_NUMBER", phoneNumber)
        // The PIN travels with the number to the verification screen.
        intent.putExtra("EXTRA_PIN", pinNumber)
        startActivity(intent)
    }

    /**
     * Sends the number and PIN of Session's biometricsUser instead of the form fields, and throws
     * if that user is null.
     */
    internal fun logInWithBiometrics() {
        // USE PROGRESS DIALOG CALLBACK
        val callback: ProgressDialogCallback = context as OnBoardingActivity
        callback.onStartLoading()

        val userLoginTask = HashMap<String, String>()
        userLoginTask.put("command", "MOBILE_LOGIN")
        userLoginTask.put("os_type", "A")
        userLoginTask.put("os_version", Build.VERSION.SDK_INT.toString())
        userLoginTask.put("app_version", "3.3.03")
        userLoginTask.put("username", Session.instance.biometricsUser!!.number)
        userLoginTask.put("pin", Session.instance.biometricsUser!!.pin)
        userLoginTask.put("login_type", "TOUCHID")

        Services.repository.makeBinaryApiCall(userLoginTask, object : ApiCallbacks {
            override fun onSuccess(responseString: String) {

                callback.onFinishLoading()

                // CREATE CACHE USER
                Session.instance.cachedUser = Session.instance.biometricsUser

                // START HOME ACTIVITY
                startHomeActivity()
            }

            override fun onFail(responseString: String) {
                callback.onFinishLoading()
                showCustomDialog(caption = responseString)
            }
        })
    }

    private fun startHomeActivity() {
        val intent = Intent(context, HomeActivity::class.java)
        // Clearing the task starts home in a fresh task, so back navigation cannot return to
        // onboarding.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun onForgotPinClicked(view: View?) {
        transformLayout(FORGOT_PIN_LAYOUT)
    }

    private fun updateViews() {
        requireView().logInOrResetPinButton.isEnabled = canProceed()
    }

    /**
     * Login needs both fields and every other layout needs only the number; in reset mode a
     * 9-digit number with an empty PIN returns true.
     */
    private fun canProceed(): Boolean {
        return when (currentLayout) {
            LOGIN_LAYOUT -> {
                phoneNumber != null && pinNumber != null
            }
            else -> {
                phoneNumber != null
            }
        }
    }

    /**
     * Swapping the click listener is what routes the one button to login or to reset. Any other
     * value still sets currentLayout, changes no views, and canProceed then treats it like the
     * reset layout.
     */
    fun transformLayout(loginOrForgotPin: Int) {
        currentLayout = loginOrForgotPin

        if (loginOrForgotPin == LOGIN_LAYOUT) {
            requireView().logInOrResetPinButton.text = getString(R.string.log_in)

            requireView().forgotPinTitleTV.visibility = View.GONE
            requireView().forgotPinSubtitleTV.visibility = View.GONE

            requireView().pinAndBiometricsLayout.visibility = View.VISIBLE

            requireView().logInOrResetPinButton.setOnClickListener { onLogInClicked(it) }
        } else if (loginOrForgotPin == FORGOT_PIN_LAYOUT) {
            requireView().logInOrResetPinButton.text = getString(R.string.reset_pin)

            requireView().forgotPinTitleTV.visibility = View.VISIBLE
            requireView().forgotPinSubtitleTV.visibility = View.VISIBLE

            requireView().pinAndBiometricsLayout.visibility = View.GONE

            requireView().logInOrResetPinButton.setOnClickListener { onResetPinClicked(it) }
        }

        updateViews()
    }

    private fun isFingerprintAvailable(): Boolean {
        // The conditions short-circuit left to right, so permission and enrollment are checked
        // only when hardware is detected.
        return (fingerprintManager?.isHardwareDetected == true &&
                ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.USE_FINGERPRINT
                ) ==
                PackageManager.PERMISSION_GRANTED &&
                fingerprintManager?.hasEnrolledFingerprints() == true &&
                keyguardManager!!.isKeyguardSecure &&
                requireContext()
                    .packageManager
                    .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
    }

    /**
     * Runs generateKey, then initCipher. The dialog is shown before authentication starts, and
     * nothing at all happens when the cipher cannot be initialized.
     */
    fun useDeprecatedFingerprint() {
        try {

            // generateKey catches its own exceptions, so this outer catch handles nothing from it.
            generateKey()

        } catch (e: Exception) {
        }

        if (initCipher()) {
            showFingerprintDialog()

            // Create a cryptographic object with the generated key
            cryptoObject =
                FingerprintManager.CryptoObject(cipher!!)

            Services.deprecatedFingerprint
                ?.startAuth(fingerprintManager!!, cryptoObject)
        }
    }

    /**
     * Builds an AES/CBC/PKCS7 key under KEY_NAME that needs user authentication before use; each
     * call generates it again under the same alias.
     */
    fun generateKey() {
        try {
            // get an instance of keyStore: AndroidKeyStore
            keyStore = KeyStore.getInstance("AndroidKeyStore")

            keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")

            // Initialize an empty KeyStore
            keyStore?.load(null)

            // Key usable only after the user has authenticated
            val builder = KeyGenParameterSpec.Builder(
                KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT or
                        KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build()

            //Initialize the KeyGenerator
            keyGenerator.init(builder)

            // Generate the key
            keyGenerator.generateKey()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true only when the cipher is initialized for encryption with the stored key, ready
     * to wrap in a CryptoObject. Any failure, including a missing key whose null fails the
     * SecretKey cast, returns false.
     */
    fun initCipher(): Boolean {
        try {
            cipher = Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7
            )
        } catch (e: Exception) {
        }
        return try {
            keyStore!!.load(null)
            val key = keyStore!!.getKey(KEY_NAME, null) as SecretKey
            cipher!!.init(Cipher.ENCRYPT_MODE, key)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Fragment lifecycle
     */
    override fun onResume() {
        super.onResume()
        // The log in tap disables the button; coming back from verification enables it again.
        updateViews()
    }

    /**
     * Stops fingerprint listening and closes the dialog when the fragment leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Services.deprecatedFingerprint?.stopListeningAuthentication()
        }
        if (fingerprintDialog != null)
            if (fingerprintDialog != null) {
                fingerprintDialog!!.dismiss()
            }
    }

    /**
     * Hides the dialog button, so the dialog closes only through the negative icon, the
     * fingerprint callbacks or onPause. With no fragmentManager the dialog is not shown, yet
     * useDeprecatedFingerprint still starts authentication.
     */
    private fun showFingerprintDialog() {

        fingerprintDialog = CustomDialog()

        val title: String = getString(R.string.touch_id_dialog_title)
        val content: String = getString(R.string.touch_id_content)
        fingerprintDialog!!.arguments = Bundle()
        fingerprintDialog!!.arguments?.putString("title", title)
        fingerprintDialog!!.arguments?.putInt("negativeIcon", R.drawable.exit_icon)
        fingerprintDialog!!.arguments?.putInt("image", R.drawable.login_touch_id_icon)
        fingerprintDialog!!.arguments?.putString("caption", content)
        fingerprintDialog!!.arguments?.putBoolean("buttonVisibility", false)

        fingerprintDialog!!.callback = (object : CustomDialog.Callback {
            override fun onPositive() {
                fingerprintDialog!!.dismiss()
                // Done in OnPause
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Services.deprecatedFingerprint?.stopListeningAuthentication()
                }
            }

            override fun onNegative() {
                fingerprintDialog!!.dismiss()
                // Done in OnPause
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Services.deprecatedFingerprint?.stopListeningAuthentication()
                }
            }
        })

        fragmentManager?.let {
            fingerprintDialog!!.show(
                it,
                "DeprecatedBiometricsDialog"
            )
        }
    }
}

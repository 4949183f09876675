/*
 * Runs the SMS one-time-code step that sits between login, sign-up or bank card add/edit and the
 * screen that follows it. The intent extras are read once in onCreate to pick a CurrentAction
 * mode. That mode decides where the phone number, PIN and card data come from, the verify_type
 * sent with both the send-code and verify-code calls, and which follow-up action runs once the
 * code is accepted. Five single-digit inputs are linked by text, key and focus listeners that
 * share the isBackspace flag. A 60-second timer turns the resend link's colour back on, and that
 * colour is also the flag that allows a resend.
 */
package com.pelnovo.mybillpayment.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Telephony
import android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION
import android.telephony.SmsMessage
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.ui.cards.AddEditCardActivity
import com.pelnovo.mybillpayment.ui.cards.MyCardActivity
import com.pelnovo.mybillpayment.ui.dialogs.CustomDialog
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideKeyboard
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showBlockingLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showSuccessDialog

/**
 * Screen that asks for the SMS code. It listens for session invalidation from the moment it is
 * created until it is destroyed.
 */
@SuppressLint("Registered")
class PhoneVerificationActivity : AppCompatActivity(), Session.SessionListener {

    /**
     * Called by Session while this activity is registered as a listener, which is between onCreate
     * and onDestroy.
     */
    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    private val LOG_TAG =PhoneVerificationActivity::class.java.simpleName
    /**
     * The five code inputs in on-screen order. List position drives forward and backward focus
     * moves and the order of digits in the code that is sent.
     */
    private var smsEditTexts: MutableList<TextInputEditText> = ArrayList()
    /**
     * Count of trailing phone digits shown in the description text.
     */
    private val NUMBER_OF_DIGITS_TO_DISPLAY = 4
    /**
     * Set in extractExtraData for every non-null mode and sent with card add/edit calls and
     * sign-up extras.
     */
    private lateinit var pin: String

    private var fullname: String? = null
    private var name: String? = null
    private var email: String? = null
    private var cardNo1: String? = null
    private var cardNo2: String? = null
    private var cardNo3: String? = null
    private var cardNo4: String? = null
    private var cardBankName: String? = null
    private var cardMonth: String? = null
    private var cardYear: String? = null
    private var cardCvv: String? = null
    private var cardDefault: String? = null
    private var cardIndex: String? = null
    /**
     * Rebuilt from the inputs by readSmsInputFields just before verification. Reset by
     * clearSmsFields.
     */
    private var verificationCode: String = ""
    /**
     * Never assigned when no mode is detected, so onCreate's substring calls then throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var phoneNumber: String
    var isDefaultCard: Boolean = false
    /**
     * Mode chosen by identifyPreviousPage. It selects verify_type, which extras are read and the
     * follow-up after a successful verification.
     */
    private var cameFrom: CurrentAction? = null
    private var flag: String? = null

    /**
     * Passed positionally to CountDownTimer, so it runs for 60000 ms and ticks every 1000 ms.
     */
    private var timer = SmsCountDownTimer(60000L, 1000L)
    /**
     * Set by the delete key so the focus listener does not send focus forward to the first empty
     * field. Cleared on the next text change.
     */
    private var isBackspace = false
    private val smsBr = SmsBroadcastReceiver()

    /**
     * registerUser only acts when this is ADD_CARD, which is its starting value.
     */
    var editOrAddMode: AddEditCardActivity.Action = AddEditCardActivity.Action.ADD_CARD

    override fun onDestroy() {
        super.onDestroy()
        Session.instance.removeListener(this)
        // Unregistering a receiver that was never registered throws IllegalArgumentException.
        // Registration only happens when RECEIVE_SMS is granted, so the failure is swallowed here.
        try {
            unregisterReceiver(smsBr)
        } catch (e: Exception) {
            // not registered
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_phone_verification)

        Session.instance.addListener(this)

        // Automatic code fill-in only works with RECEIVE_SMS already granted. Without it the user
        // types the code by hand.
        if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
        ) {
            registerReceiver(smsBr, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
        }

        // Must run before extractExtraData, which branches on cameFrom.
        identifyPreviousPage()
        extractExtraData()

        // Example: "09171234567" gives phoneEnd "4567" and phoneBeginning "091" (0..2 is an
        // inclusive range, so three characters). A number shorter than four characters throws
        // here.
        val phoneEnd = phoneNumber.substring(phoneNumber.length - NUMBER_OF_DIGITS_TO_DISPLAY)
        val phoneBeginning = phoneNumber.substring(0..2)

        findViewById<TextView>(R.id.verificationDescription).text = String.format(
            getString(R.string.verification_code_is_send_to_numb), phoneBeginning, phoneEnd)

        // Stays disabled until the last input gets a digit, which is handled in the TextWatcher.
        findViewById<MaterialButton>(R.id.smsVerificationNextButton).isEnabled = false
        findViewById<MaterialButton>(R.id.smsVerificationNextButton).setOnClickListener {
            validateSms()
        }

        setSupportActionBar(findViewById(R.id.toolbar))

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        if (supportActionBar != null) {
            supportActionBar!!.setHomeButtonEnabled(true)
        }

        findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(
            ContextCompat.getColor(this, R.color.colorPureWhite),
            PorterDuff.Mode.SRC_ATOP
        )

        // Resend starts grey, which isResendAvailable reads as unavailable, until the timer's
        // onFinish turns it link-coloured.
        disableResend()

        findViewById<TextView>(R.id.resendCodeTV).setOnClickListener {
            // Restarting the timer here also makes it run again when the request fails. On success
            // the callback calls start again and greys the link.
            if (isResendAvailable()) {
                requestSms()
                timer.cancel()
                timer.start()
            }
        }

        // Order matters: the index of each view in this list is what the listeners use to move
        // focus.
        smsEditTexts.addAll(
            listOf(
                findViewById(R.id.numberEditText1),
                findViewById(R.id.numberEditText2),
                findViewById(R.id.numberEditText3),
                findViewById(R.id.numberEditText4),
                findViewById(R.id.numberEditText5)
            )
        )

        for (smsEditText: TextInputEditText in smsEditTexts) {
            smsEditText.addTextChangedListener(createTextWatcher(smsEditText))
            smsEditText.setOnKeyListener(createOnKeyListener(smsEditText))
            smsEditText.onFocusChangeListener = createOnFocusChangeListener(smsEditText)
        }

        // The first code is requested on open. The countdown only starts once the server accepts
        // the request.
        requestSms()
    }

    override fun onBackPressed() {
        // Back is ignored while the blocking loading screen is shown, so a verification in
        // progress cannot be left halfway.
        if (!isLoadingScreenDisplayed()) {
            super.onBackPressed()
        }
    }

    /**
     * Asks the server to send a code to phoneNumber. verify_type maps SIGN_UP to "REGPLUS", both
     * card modes to "CARD" and no mode to an empty string.
     */
    private fun requestSms() {
        val params = HashMap<String, String>()
        params["command"] = "MOBILE_SENDVERIFICATION"
        params["username"] = phoneNumber

        when(cameFrom){
            CurrentAction.LOGIN -> params["verify_type"] = "LOGIN"
            CurrentAction.SIGN_UP -> params["verify_type"] = "REGPLUS"
            CurrentAction.ADD_BANK_CARD -> params["verify_type"] = "CARD"
            CurrentAction.EDIT_BANK_CARD -> params["verify_type"] = "CARD"
            null -> params["verify_type"] = ""
        }


        Services.repository.makeBinaryApiCall(params, object : ApiCallbacks {
            override fun onSuccess(responseString: String) {
                // Starting the countdown and greying the link here keeps resend blocked for 60
                // seconds after each successful send.
                timer.start()
                disableResend()

            }

            // The server's response text is shown as the dialog caption. Both buttons just dismiss
            // it.
            override fun onFail(responseString: String) {
                val dialog = CustomDialog()
                dialog.arguments = Bundle()
                dialog.arguments?.putString("caption", responseString)
                dialog.arguments?.putString("buttonCaption",  getString(R.string.Ok))

                dialog.callback= object : CustomDialog.Callback {
                    override fun onPositive() {
                        dialog.dismiss()
                    }
                    override fun onNegative() {
                        dialog.dismiss()
                    }
                }

                dialog.show(supportFragmentManager, "errorFragment")
            }
        })
    }

    /**
     * Joins the five digits, shows a blocking loader and sends them with the same verify_type
     * mapping used by requestSms. The loader is hidden by the follow-up action or by onFail.
     */
    private fun validateSms() {
        readSmsInputFields()
        showBlockingLoadingScreen()
        val params = HashMap<String, String>()
        params["command"] = "MOBILE_VERIFYCODE"
        params["username"] = phoneNumber

        when(cameFrom){
            CurrentAction.LOGIN -> params["verify_type"] = "LOGIN"
            CurrentAction.SIGN_UP -> params["verify_type"] = "REGPLUS"
            CurrentAction.ADD_BANK_CARD -> params["verify_type"] = "CARD"
            CurrentAction.EDIT_BANK_CARD -> params["verify_type"] = "CARD"
            null -> params["verify_type"] = ""
        }

        params["verify_code"] = verificationCode

        Services.repository.makeBinaryApiCall(params, object : ApiCallbacks {
            override fun onSuccess(responseString: String) {
                this@PhoneVerificationActivity.hideKeyboard()

                // Each branch must hide the loading screen itself. The LOGIN and SIGN_UP branches
                // do so right away; the card branches do it inside saveEditCard's callbacks.
                when (cameFrom) {
                    CurrentAction.LOGIN -> loginUser()
                    CurrentAction.SIGN_UP -> registerUser()
                    CurrentAction.ADD_BANK_CARD -> addBankCard()
                    CurrentAction.EDIT_BANK_CARD -> editBankCard()
                    null -> {}
                }
            }

            // On a rejected code the loader is hidden and the server message is shown. The entered
            // digits are left in place.
            override fun onFail(responseString: String) {
                this@PhoneVerificationActivity.hideLoadingScreen()
                val dialog = CustomDialog()
                dialog.arguments = Bundle()
                dialog.arguments?.putString("caption", responseString)
                dialog.arguments?.putString("buttonCaption",  getString(R.string.Ok))

                dialog.callback= object : CustomDialog.Callback {
                    override fun onPositive() {
                        dialog.dismiss()
                    }
                    override fun onNegative() {
                        dialog.dismiss()
                    }
                }

                dialog.show(supportFragmentManager, "errorFragment")
            }
        })
    }

    private fun loginUser() {
        this@PhoneVerificationActivity.hideLoadingScreen()
        val intent = Intent(this@PhoneVerificationActivity, HomeActivity::class.java)
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the home screen
        // cannot return to verification.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        this@PhoneVerificationActivity.startActivity(intent)
    }

    /**
     * Forwards the sign-up data to bank verification with the flag "newuser". Each card extra is
     * asserted non-null, so a missing one throws NullPointerException here.
     */
    private fun registerUser() {
        hideLoadingScreen()
        this@PhoneVerificationActivity.hideKeyboard()

            when (editOrAddMode) {
                AddEditCardActivity.Action.ADD_CARD -> {
                    val intent = Intent(this@PhoneVerificationActivity, BankVerificationRegister::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    intent.putExtra("EXTRA_PHONE_NUMBER", phoneNumber)
                    intent.putExtra("EXTRA_PIN", pin)
                    intent.putExtra("EXTRA_FULLNAME", fullname)
                    intent.putExtra("EXTRA_NAME", name)
                    intent.putExtra("EXTRA_EMAIL", email)
                    intent.putExtra("EXTRA_FLAG", "newuser")
                    intent.putExtra("CARD_NO1",cardNo1!!)
                    intent.putExtra("CARD_NO2",cardNo2!!)
                    intent.putExtra("CARD_NO3",cardNo3!!)
                    intent.putExtra("CARD_NO4",cardNo4!!)
                    intent.putExtra("CARD_YEAR",cardYear!!)
                    intent.putExtra("CARD_MONTH",cardMonth!!)
                    intent.putExtra("CARD_CVV",cardCvv!!)
                    this@PhoneVerificationActivity.startActivity(intent)
                    finish()

                }
                else ->{
                }
            }
        
        }



    /**
     * Server request for a new card, built from the card extras and the session user. Each !!
     * throws if that extra was not supplied.
     */
    private fun addBankCard() {
        Session.instance.cachedUser

        val params = HashMap<String, String>()
        params["command"] = "MOBILE_ADDCARD"
        params["username"] = phoneNumber
        params["pin"] = pin
        params["cardno1"] = cardNo1!!
        params["cardno2"] = cardNo2!!
        params["cardno3"] = cardNo3!!
        params["cardno4"] = cardNo4!!
        params["cardyear"] = cardYear!!
        params["cardmonth"] = cardMonth!!
        params["cardcvv"] = cardCvv!!
        params["carddefault"] = cardDefault!!

        saveEditCard(params)
    }

    /**
     * An edit identifies the card by cardindex instead of card numbers. Only expiry, CVV and the
     * default flag are sent with it.
     */
    private fun editBankCard() {
        Session.instance.cachedUser

        val params = HashMap<String, String>()
        params["command"] = "MOBILE_EDITCARD"
        params["username"] = phoneNumber
        params["pin"] = pin
        params["cardindex"] = cardIndex!!
        params["cardyear"] = cardYear!!
        params["cardmonth"] = cardMonth!!
        params["cardcvv"] = cardCvv!!
        params["carddefault"] = cardDefault!!

        saveEditCard(params)
    }

    private fun saveEditCard(params: HashMap<String, String>) {
        // Only EDIT_BANK_CARD gets the "updated" text. ADD_BANK_CARD, and any other mode that
        // reaches here, gets the "added" text.
        var msg = when (cameFrom) {
            CurrentAction.EDIT_BANK_CARD -> R.string.updated_card
            else -> R.string.added_new_card
        }

        println("=== edit here")

        val successCaption = msg

        // Both callbacks hide the loading screen that validateSms showed. On success, closing the
        // dialog calls finishWithResult.
        Services.repository.saveEditCard(params, object : ApiCallbacks {
            override fun onSuccess(responseString: String) {
                this@PhoneVerificationActivity.hideLoadingScreen()
                this@PhoneVerificationActivity.showSuccessDialog(getString(successCaption)) {
                    finishWithResult()
                }
                println("=== edit success")
            }

            override fun onFail(responseString: String) {
                this@PhoneVerificationActivity.hideLoadingScreen()
                this@PhoneVerificationActivity.showCustomDialog(caption = responseString)

                println("=== edit fail")
            }
        })

    }

    /**
     * Reports RESULT_OK to the caller, closes this screen and opens the card list.
     */
    fun finishWithResult() {
        setResult(RESULT_OK)
        setResult(RESULT_OK).also {result -> println("=== edit result $result")}
        finish()
        this.startActivity(Intent(this, MyCardActivity::class.java))
    }

    /**
     * Builds the watcher for one input. A single character moves focus to the next input; on the
     * last input it enables Next; anything longer is cleared.
     */
    private fun createTextWatcher(editText: TextInputEditText): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                isBackspace = false
                // Example: a single space trims to an empty string, so it takes the clearing
                // branch below instead of counting as a digit.
                val text: String? = s.toString().trim { it <= ' ' }
                // An empty field, including after the setText("") below, fires this watcher again
                // and ends here. That keeps the clear from looping.
                if (s.isEmpty()) {
                    return
                }
                if (text!!.length == 1) {
                    val index = smsEditTexts.indexOf(editText)
                    // Example: a digit in the third input (index 2) moves focus to index 3. A
                    // digit in the fifth input (index 4) keeps focus there and enables Next.
                    if (index < smsEditTexts.size - 1) {
                        smsEditTexts[index + 1].requestFocus()
                        updateCursorVisibility()
                    } else if (index == smsEditTexts.size - 1) {
                        smsEditTexts[index].requestFocus()
                        findViewById<MaterialButton>(R.id.smsVerificationNextButton).isEnabled = true
                    }
                } else {
                    // Pasting or typing more than one character into a box empties it.
                    editText.setText("")
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        }
    }

    /**
     * Handles only the delete key on key-down and consumes it. Every other key and action passes
     * through to the view.
     */
    private fun createOnKeyListener(editText: EditText): View.OnKeyListener {
        return object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent ): Boolean {
                if (event.action != KeyEvent.ACTION_DOWN) {
                    return false
                }

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Setting this flag first stops the focus listener from sending focus forward
                    // when the previous input is focused below.
                    isBackspace = true
                    // Any deletion leaves the code incomplete, so Next is disabled until the last
                    // input is filled again.
                    findViewById<MaterialButton>(R.id.smsVerificationNextButton).isEnabled = false
                    val index = smsEditTexts.indexOf(editText)
                    // Delete in an empty box goes back one box and clears it. Example: at index 3
                    // with that box empty, index 2 gets focus and its digit is removed.
                    if (index > 0 && editText.text.isEmpty()) {
                        val previousEditText = smsEditTexts[index - 1]
                        previousEditText.requestFocus()
                        previousEditText.setText("")
                        updateCursorVisibility()
                    } else if (index == smsEditTexts.size - 1) {
                        smsEditTexts[index].setText("")
                        updateCursorVisibility()
                    }
                    return true
                }
                return false
            }
        }
    }

    /**
     * Whenever an input gains focus without a delete key press, focus moves to the first empty
     * input. When all five are filled, the touched one keeps focus.
     */
    private fun createOnFocusChangeListener(editText: TextInputEditText): View.OnFocusChangeListener {
        return object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                var editText: EditText = editText
                if (hasFocus && !isBackspace) {
                    editText = v as EditText
                    // Example: with the first two inputs filled, tapping the fifth moves focus to
                    // the third.
                    for (smsEditText in smsEditTexts) {
                        if (smsEditText.text.toString().trim { it <= ' ' }.isEmpty()) {
                            editText = smsEditText
                            break
                        }
                    }
                    editText.requestFocus()
                    updateCursorVisibility()
                }
            }
        }
    }

    /**
     * Shows a cursor only in the focused input, and only while that input is empty.
     */
    @SuppressLint("ResourceAsColor")
    fun updateCursorVisibility() {
        for (smsEditText in smsEditTexts) {
            smsEditText.isCursorVisible = smsEditText.hasFocus() && smsEditText.text.toString().isEmpty()
        }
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
     * Order matters because sign-up extras also carry EXTRA_PHONE_NUMBER. A phone number plus a
     * name means SIGN_UP, a phone number alone means LOGIN, and otherwise the CurrentAction in
     * CARD_MODE is used. With none of these, cameFrom stays null.
     */
    private fun identifyPreviousPage() {
        cameFrom = when {
            intent.extras?.containsKey("EXTRA_PHONE_NUMBER") == true && intent.extras?.containsKey("EXTRA_NAME") == true -> CurrentAction.SIGN_UP
            intent.extras?.containsKey("EXTRA_PHONE_NUMBER") == true -> CurrentAction.LOGIN
            intent.extras?.containsKey("CARD_MODE") == true -> intent.extras?.getSerializable("CARD_MODE") as CurrentAction
            else -> cameFrom
        }
    }

    /**
     * Fills the fields for the chosen mode and shows the timeline row only for sign-up. For LOGIN
     * and SIGN_UP a missing phone or PIN extra becomes the text "null" through toString().
     */
    private fun extractExtraData() {
        when (cameFrom) {
            CurrentAction.LOGIN -> {
                findViewById<LinearLayout>(R.id.lytimeline).visibility = View.GONE
                phoneNumber = intent.extras?.getString("EXTRA_PHONE_NUMBER").toString()
                pin = intent.extras?.getString("EXTRA_PIN").toString()
            }

            CurrentAction.SIGN_UP -> {
                findViewById<LinearLayout>(R.id.lytimeline).visibility = View.VISIBLE
                findViewById<TextView>(R.id.verificationTitleTV).text = "Verify Card"
                phoneNumber = intent.extras?.getString("EXTRA_PHONE_NUMBER").toString()
                pin = intent.extras?.getString("EXTRA_PIN").toString()
                fullname = intent.extras?.getString("EXTRA_FULLNAME")
                name = intent.extras?.getString("EXTRA_NAME")
                email = intent.extras?.getString("EXTRA_EMAIL")
                cardNo1 = intent.extras?.getString("CARD_NO1")
                cardNo2 = intent.extras?.getString("CARD_NO2")
                cardNo3 = intent.extras?.getString("CARD_NO3")
                cardNo4 = intent.extras?.getString("CARD_NO4")
                cardBankName = intent.extras?.getString("BANK_NAME")
                cardMonth = intent.extras?.getString("CARD_MONTH")
                cardYear = intent.extras?.getString("CARD_YEAR")
                cardCvv = intent.extras?.getString("CARD_CVV")
                cardDefault = intent.extras?.getString("IS_CARD_DEFAULT")
                println("=== carddefault $cardDefault")
            }

            CurrentAction.ADD_BANK_CARD -> {
                findViewById<LinearLayout>(R.id.lytimeline).visibility = View.GONE
                // Card modes take the phone number and PIN from the cached session user. If no
                // user is cached, the !! throws.
                phoneNumber = Session.instance.cachedUser!!.number
                pin = Session.instance.cachedUser!!.pin
                cardNo1 = intent.extras?.getString("CARD_NO1")
                cardNo2 = intent.extras?.getString("CARD_NO2")
                cardNo3 = intent.extras?.getString("CARD_NO3")
                cardNo4 = intent.extras?.getString("CARD_NO4")
                cardBankName = intent.extras?.getString("BANK_NAME")
                cardMonth = intent.extras?.getString("CARD_MONTH")
                cardYear = intent.extras?.getString("CARD_YEAR")
                cardCvv = intent.extras?.getString("CARD_CVV")
                cardDefault = intent.extras?.getString("IS_CARD_DEFAULT")
            }

            CurrentAction.EDIT_BANK_CARD -> {
                findViewById<LinearLayout>(R.id.lytimeline).visibility = View.GONE
                phoneNumber = Session.instance.cachedUser!!.number
                pin = Session.instance.cachedUser!!.pin
                cardBankName = intent.extras?.getString("BANK_NAME")
                cardMonth = intent.extras?.getString("CARD_MONTH")
                cardYear = intent.extras?.getString("CARD_YEAR")
                cardCvv = intent.extras?.getString("CARD_CVV")
                cardDefault = intent.extras?.getString("IS_CARD_DEFAULT")
                cardIndex = intent.extras?.getString("CARD_INDEX")
            }

            null -> {}
        }
    }

    /**
     * Joins the inputs in list order. Empty inputs add nothing, so the code can be shorter than
     * five characters.
     */
    private fun readSmsInputFields() {
        verificationCode = ""
        for (smsEditText: TextInputEditText in smsEditTexts) {
            verificationCode += smsEditText.text
        }
    }

    /**
     * Uses the singular string only for exactly 1. Every other count, 0 included, uses the plural
     * string.
     */
    private fun updateUi(secondsLeft: Int) {
        if (secondsLeft != 1) {
            findViewById<TextView>(R.id.timerTextView).text = String.format(
                getString(R.string._60_seconds),
                secondsLeft
            )
        } else {
            findViewById<TextView>(R.id.timerTextView).text = String.format(
                getString(R.string._60_second),
                secondsLeft
            )
        }
    }

    /**
     * Disable resend verification sms button
     */
    private fun disableResend() {
        // The grey colour is the state that isResendAvailable reads as "resend not allowed".
        findViewById<TextView>(R.id.resendCodeTV).setTextColor(ContextCompat.getColor(this,
            R.color.colorGrayTextc4c4c4))
    }

    private fun enableResend() {
        findViewById<TextView>(R.id.resendCodeTV).setTextColor(ContextCompat.getColor(this,
            R.color.colorLink))
    }

    /**
     * @return true if re send is possible false otherwise
     */
    private fun isResendAvailable(): Boolean =
        findViewById<TextView>(R.id.resendCodeTV).currentTextColor == ContextCompat.getColor(this,
            R.color.colorLink)

    /**
     * Counts down for the first argument in milliseconds and ticks every second argument, shows
     * the seconds left and re-enables resend when done.
     */
    inner class SmsCountDownTimer(var countDownInterval: Long, var millisInFuture: Long) : CountDownTimer(countDownInterval, millisInFuture) {
        override fun onFinish() {
            enableResend()
        }

        override fun onTick(millisUntilFinished: Long) {
            // The property is reused to hold whole seconds left. Example: 42500 ms gives 42, and
            // anything under 1000 ms gives 0.
            countDownInterval = (millisUntilFinished / 1000)
            if (millisUntilFinished < 1000) countDownInterval = 0
            updateUi(countDownInterval.toInt())
        }
    }

    /**
     * Empties every input and puts focus back on the first one, so an incoming code fills the
     * boxes from the start.
     */
    private fun clearSmsFields() {
        for (smsEditText: TextInputEditText in smsEditTexts) {
            smsEditText.setText("")
        }
        verificationCode = ""

        smsEditTexts[0].requestFocus()
    }

    /**
     * Needs a code with at least five characters, one per input. Each setText fires that input's
     * TextWatcher, which moves focus forward and, at the last input, enables Next.
     */
    private fun fillUpSmsFields(code: String) {
        smsEditTexts.forEachIndexed { index, smsEditText ->
            smsEditText.setText(code[index].toString())
        }
        smsEditTexts.last().setSelection(smsEditTexts.last().length())
    }

    companion object {
        /**
         * Passed in the CARD_MODE extra by card screens. Enum values are Serializable, which
         * getSerializable relies on.
         */
        enum class CurrentAction {
            LOGIN, SIGN_UP, ADD_BANK_CARD, EDIT_BANK_CARD
        }

        const val SMS_CARD_SUCCESS_REQUEST_CODE = 999
    }

    /**
     * Reads an incoming SMS and, if it contains five consecutive digits, clears the inputs and
     * fills them with those digits. Any exception while parsing is swallowed.
     */
    inner class SmsBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            try {
                if (SMS_RECEIVED_ACTION == intent.action) {
                    val extras: Bundle? = intent.extras
                    if (extras != null) {
                        // "pdus" holds the raw message parts as byte arrays. Each is decoded with
                        // SmsMessage.createFromPdu.
                        val pdus = extras.get("pdus") as Array<Any>
                        val smsMessages = arrayOfNulls<SmsMessage>(pdus.size)
                        var otp = ""
                        for (i in pdus.indices) {
                            smsMessages[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)
                            val sMsg: String =
                                smsMessages[i]!!.messageBody
                            // Each pass overwrites otp, so only the body of the last part is
                            // checked.
                            otp = sMsg
                        }
                        // The whole body must match. Because "." does not cross line breaks, a
                        // body that contains a newline fails and nothing is filled.
                        val re = Regex(".*\\w[0-9]+[^0-9]*")
                        // The first run of five digits is taken as the code. Example: "Your code
                        // is 48213" gives "48213".
                        val re2 = Regex("[0-9][0-9][0-9][0-9][0-9]")
                        if (re.matches(otp)) {
                            val matchesNum = re2.find(otp)
                            if (matchesNum != null) {
                                otp = matchesNum.value
                                clearSmsFields()
                                fillUpSmsFields(otp)
                            }
                        }

                    }
                }
            } catch (exception: Exception) {
            }
        }
    }

}

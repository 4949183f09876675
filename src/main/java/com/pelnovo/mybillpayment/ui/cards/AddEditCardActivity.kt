/*
 * Collects a bank card's number, expiry month and year, CVV, bank and default flag to add a card,
 * or shows an existing card's masked number and expiry to edit it, then hands the values to
 * PhoneVerificationActivity. onCreate reads the intent extras: EXTRA_FLAG picks the registration
 * path and which bank-list call fills the picker, and CARD_MODE picks add or edit. It then wires
 * the watchers and listeners, and must call checkIfDefaultCard before the mode-dependent setup.
 * Each field change goes through a validating setter and then updateViews, which enables Next only
 * when canProceed accepts the state. Next leads, in add mode through a confirmation dialog, to
 * confirmation, which packs the fields into extras; edit mode also offers deletion through the
 * menu.
 */
package com.pelnovo.mybillpayment.ui.cards

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiGetBanksCallbacks
import com.pelnovo.mybillpayment.ui.PhoneVerificationActivity
import com.pelnovo.mybillpayment.ui.cards.recycler.BankNameRecyclerAdapter
import com.pelnovo.mybillpayment.ui.dialogs.CustomDialog
import com.pelnovo.mybillpayment.ui.topup.recycler.BankNameSpinnerCallback
import com.pelnovo.mybillpayment.util.kotlin.extensions.dpToPx
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup

class AddEditCardActivity : AppCompatActivity() , Session.SessionListener {

    /**
     * Called by Session while this activity is registered, which is between the addListener call
     * in onCreate and the removeListener call in onDestroy.
     */
    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addListener in onCreate so that the listener is not left registered after the
        // activity is gone.
        Session.instance.removeListener(this)

    }


    /**
     * Extra keys read by this screen. confirmation writes literal strings with the same text as
     * several of these keys. Add mode reads the separate literal key "IS_DEFAULT_CARD" in
     * checkIfDefaultCard rather than IS_CARD_DEFAULT.
     */
    companion object {
        const val CARD_OPERATION_REQUEST_CODE = 888
        const val CARD_MODE = "CARD_MODE"
        const val IS_CARD_DEFAULT = "IS_CARD_DEFAULT"
        const val BANK_NAME = "BANK_NAME"
        const val CARD_NO1 = "CARD_NO1"
        const val CARD_NO2 = "CARD_NO2"
        const val CARD_NO3 = "CARD_NO3"
        const val CARD_YEAR = "CARD_YEAR"
        const val CARD_MONTH = "CARD_MONTH"
        const val CARD_CVV = "CARD_CVV"
        const val CARD_NO4 = "CARD_NO4"
        const val CARD_INDEX = "CARD_INDEX"
    }

    /**
     * Read back from the CARD_MODE extra through getSerializable; Kotlin enums are Serializable,
     * so the value survives the intent.
     */
    enum class Action {
        ADD_CARD,
        EDIT_CARD
    }


    /**
     * Set only on the "newuser" path in onCreate, and read only in that same branch of
     * confirmation, so the lateinit is always initialized before use.
     */
    private lateinit var pin: String
    val LOG_TAG = "AddEditCardActivity"
    /**
     * When true, the default-card layout stays hidden and the switch is not checked automatically
     * for a new card. isDefaultCard follows the switch state.
     */
    var isToHideDefault = false
    var isDefaultCard = false
    /**
     * Every assignment passes through valueSetter, so the field holds either a two-digit year from
     * 18 to 99 or null. For example, "2" gives null, "17" gives null and "25" gives "25".
     */
    var cardYear: String? = null
        set(value) {
            field = valueSetter(value, length = 2, year = true)
        }

    var bankName: String? = null

    /**
     * Returns the trimmed value when the length and range checks pass, otherwise null. Null means
     * "not yet valid", and canProceed treats it as incomplete. With month = true, "07" parses to 7
     * and is kept, while "13" is rejected.
     */
    private fun valueSetter(valueIn: String?, length: Int, month: Boolean = false, year: Boolean = false): String? {
        val value = valueIn?.trim() ?: return null
        if (valueIn?.length != length) {
            return null
        }
        if (month) {
            val monthNo = Integer.parseInt(valueIn)
            if (1 > monthNo || 12 < monthNo) {
                return null
            }
        } else if (year) {
            // The year path accepts 18 to 99 inclusive. The local name monthNo is reused here but
            // holds the year.
            val monthNo = Integer.parseInt(valueIn)
            if (18 > monthNo || 99 < monthNo) {
                return null
            }
        }
        return value
    }

    /**
     * Valid only for "01" to "12". A single digit fails the length check and stays null until the
     * second digit is typed.
     */
    var cardMonth: String? = null
        set(value) {
            field = valueSetter(value, length = 2, month = true)
        }
    /**
     * Exactly three characters. In edit mode, canProceed also accepts an empty CVV field, and in
     * that case this stays null.
     */
    var cardCvv: String? = null
        set(value) {
            field = valueSetter(value, length = 3)
        }
    /**
     * Requires exactly 16 characters, which means all four groups joined by readCardNumber must
     * hold four characters each.
     */
    var cardNumber: String? = null
        set(value) {
            field = valueSetter(value, 16)
        }
    /**
     * Taken from the CARD_INDEX extra in transformUi. It identifies the card in the edit extras
     * and in the delete request.
     */
    var cardIndex: String? = null

    /**
     * Snapshots of the values the card had when the screen opened in edit mode. canProceed
     * compares against them to tell whether anything changed.
     */
    var initMonth:String? = null
    var initYear:String? = null
    var initIsDefault = false
    /**
     * Holds the EXTRA_FLAG extra. The value "newuser" selects the registration path in onCreate,
     * in home navigation and in confirmation.
     */
    private var flag:String?=null

    private lateinit var phoneNumber: String


    private var fullname: String?=null
    private var name: String?=null
    private var email: String?=null
    /**
     * Starts as ADD_CARD; checkIfDefaultCard replaces it from CARD_MODE whenever the intent has
     * extras.
     */
    var editOrAddMode: Action = Action.ADD_CARD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_add_new_card)
        toolbarSetup()

        Session.instance.addListener(this)


        flag=intent.extras?.getString("EXTRA_FLAG")

        var str = "=== flag add edit "+flag
        System.out.print(str)

        // This screen has no meter section, so it is always hidden.
        val addNewMeterLayout = findViewById<LinearLayout>(R.id.addNewMeterLayout)
        addNewMeterLayout.visibility = View.GONE

        // tapping outside closes the bank picker
        findViewById<ConstraintLayout>(R.id.rootLayout).setOnClickListener{
            findViewById<View>(R.id.bankSpinnerComponent).visibility = View.GONE
        }

        // The bank row toggles the picker. In edit mode, transformUi replaces this listener with
        // an empty one, which locks the bank.
        findViewById<LinearLayout>(R.id.pickBankLayout).setOnClickListener{closeOpenSpinnerLayout(it)}

        val layoutManagerForList = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.spinnerRecyclerView)
        recyclerView.layoutManager = layoutManagerForList
        findViewById<RecyclerView>(R.id.spinnerRecyclerView).overScrollMode = View.OVER_SCROLL_NEVER

        // The reminder dialog is shown every time the activity is created, before any input.
        showDialog()

        // The registration path shows the progress timeline and keeps the signup details so they
        // can be forwarded to phone verification. The bank list also comes from a separate
        // repository call.
        if(flag=="newuser"){

            findViewById<LinearLayout>(R.id.lytimeline).visibility = View.VISIBLE
            // toString() on a missing extra gives the text "null", not a Kotlin null, so the
            // lateinit fields always get a value.
            phoneNumber=intent.extras?.getString("EXTRA_PHONE_NUMBER").toString()
            pin=intent.extras?.getString("EXTRA_PIN").toString()
            name=intent.extras?.getString("EXTRA_NAME")
            fullname=intent.extras?.getString("EXTRA_FULLNAME")
            email=intent.extras?.getString("EXTRA_EMAIL")
            setUpSpinnerItemsNewUser()



        }else{

            findViewById<LinearLayout>(R.id.lytimeline).visibility = View.GONE
            setUpSpinnerItems()
        }



        // One watcher factory serves the month, year and CVV fields; each watcher tells its field
        // apart by view id.
        findViewById<EditText>(R.id.monthET).addTextChangedListener(createOtherFieldsTextWatcher(findViewById<EditText>(R.id.monthET)))
        findViewById<EditText>(R.id.yearET).addTextChangedListener(createOtherFieldsTextWatcher(findViewById<EditText>(R.id.yearET)))
        findViewById<EditText>(R.id.cvvET).addTextChangedListener(createOtherFieldsTextWatcher(findViewById(R.id.cvvET)))

        // The order of this list sets the focus order for auto-advance and for backspace, and the
        // positions used by fillUpDisableCardNumberEditing.
        cardNumberEditTexts.addAll(
            listOf(
                findViewById(R.id.cardNumberET1),
                findViewById(R.id.cardNumberET2),
                findViewById(R.id.cardNumberET3),
                findViewById(R.id.cardNumberET4)
            )
        )
        for (cardNumberEditText in cardNumberEditTexts) {
            cardNumberEditText.addTextChangedListener(createTextWatcher(cardNumberEditText))
            cardNumberEditText.setOnKeyListener(createOnKeyListener(cardNumberEditText))
        }
        val addCardNextButton = findViewById<MaterialButton>(R.id.addCardNextButton)
        addCardNextButton.setOnClickListener { onNextClicked(it) }

        // Sets editOrAddMode, so it must run before the mode checks below. It runs before the
        // switch listener is attached, so checking the switch there does not call updateViews.
        checkIfDefaultCard()

        val cardSwitch = findViewById<Switch>(R.id.cardDefaultSwitch)
        // Every toggle updates the default flag and re-evaluates the Next button. In edit mode, a
        // toggle alone can count as a change in canProceed.
        cardSwitch.setOnCheckedChangeListener { _, isChecked ->
            isDefaultCard = isChecked
            updateViews()
        }

        // Needs cardNumberEditTexts to be filled already, because transformUi writes the masked
        // groups into them.
        if (editOrAddMode == Action.EDIT_CARD) {
            transformUi()
        }
        // show the default-card option unless told to hide it
        val layoutDefaultCard = findViewById<LinearLayout>(R.id.defaultCardLayout)
        layoutDefaultCard.visibility = if (!isToHideDefault) View.VISIBLE else View.GONE
        // add new card default turn on switch automatically
        if (!isToHideDefault) {
            // Only a new card is defaulted to on. Checking the switch here also runs the listener
            // attached above when the state actually changes.
            if (this.editOrAddMode == Action.ADD_CARD) {
                val switch = findViewById<Switch>(R.id.cardDefaultSwitch)
                switch.isChecked = true
                isDefaultCard = true
            }
        }


    }

    /**
     * Back closes an open bank picker first. While the loading screen is shown, back is ignored.
     */
    override fun onBackPressed() {
        if (findViewById<View>(R.id.bankSpinnerComponent).visibility == View.VISIBLE) {
            findViewById<View>(R.id.bankSpinnerComponent).visibility = View.GONE
        } else if (!isLoadingScreenDisplayed()) {
            super.onBackPressed()
        }
    }

    /**
     * The delete action appears only when editing. In add mode a placeholder item takes its place.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val isEdit = editOrAddMode == Action.EDIT_CARD
        menu!!.findItem(R.id.action_cards_delte_card).isVisible = isEdit
        menu.findItem(R.id.action_edit_card_empty_placeholder).isVisible = !isEdit
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // On the normal path, REORDER_TO_FRONT brings an existing MyCardActivity in the task
            // forward instead of stacking a new copy.
            android.R.id.home -> {
                var str = "=== flag back addedit "+flag
                System.out.print(str)
                if(flag=="newuser"){
                    finish()
                    onBackPressed()
                }else{
                    str = "=== flag back addedit "+flag
                    System.out.print(str)
                    finish()
                    val intent = Intent(this, MyCardActivity::class.java)

                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent)

                }

                true
            }
            R.id.action_cards_delte_card -> {
                showDeleteConfirmationDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.delete_card_menu, menu)
        return true
    }



    /**
     * Toggles the picker's visibility. It is called from the bank row click and with null after a
     * bank is picked.
     */
    fun closeOpenSpinnerLayout(view: View?) {
        if (findViewById<View>(R.id.bankSpinnerComponent).visibility == View.VISIBLE) {
            // will close

            findViewById<View>(R.id.bankSpinnerComponent).visibility = View.GONE
        } else {
            findViewById<View>(R.id.bankSpinnerComponent).visibility = View.VISIBLE

        }
    }


    /**
     * Loads bank names asynchronously. On success it sizes the list and installs an adapter whose
     * pick sets bankName and the hint text, closes the picker and refreshes Next. On failure the
     * list height is set to zero, so the picker shows nothing.
     */
    private fun setUpSpinnerItems() {
        Services.repository.getListOfBanks(object : ApiGetBanksCallbacks {
            override fun onSuccess(banks: List<String>) {
                adjustSpinnerHeight(banks.size)
                val bankNameRecyclerAdapter = BankNameRecyclerAdapter(banks)
                bankNameRecyclerAdapter.callback = (object : BankNameSpinnerCallback {
                    override fun onSomethingPicked(picked: String) {
                        findViewById<TextView>(R.id.spinnerHintTV).text = picked
                        bankName = picked
                        closeOpenSpinnerLayout(null)
                        updateViews()
                    }

                    override fun onNothingPicked() {
                    }
                })
                findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter = bankNameRecyclerAdapter
            }

            override fun onFail() {
                adjustSpinnerHeight(0)
            }
        })
    }

    /**
     * Same as setUpSpinnerItems, but uses the registration-path bank list call.
     */
    private fun setUpSpinnerItemsNewUser() {
        Services.repository.getListOfBanksNewUser(object : ApiGetBanksCallbacks {
            override fun onSuccess(banks: List<String>) {
                adjustSpinnerHeight(banks.size)
                val bankNameRecyclerAdapter = BankNameRecyclerAdapter(banks)
                bankNameRecyclerAdapter.callback = (object : BankNameSpinnerCallback {
                    override fun onSomethingPicked(picked: String) {
                        findViewById<TextView>(R.id.spinnerHintTV).text = picked
                        bankName = picked
                        println("=== bankname: $picked")

                        closeOpenSpinnerLayout(null)
                        updateViews()
                    }

                    override fun onNothingPicked() {
                    }
                })
                findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter = bankNameRecyclerAdapter
            }

            override fun onFail() {
                adjustSpinnerHeight(0)
                println("=== masuk sini fail")
            }
        })
    }


    /**
     * Reads the mode and one default flag from the extras. A true flag both checks the switch and
     * hides its layout. initIsDefault records the starting value for the change check in
     * canProceed.
     */
    private fun checkIfDefaultCard() {
        if (intent?.extras != null) {
            editOrAddMode = intent.extras!!.getSerializable(CARD_MODE) as Action
            if (editOrAddMode == Action.ADD_CARD) {
                val hidePossiblyDefaultCard = intent.extras?.getBoolean("IS_DEFAULT_CARD") ?: false

                isDefaultCard = hidePossiblyDefaultCard
                isToHideDefault = hidePossiblyDefaultCard
            } else if (editOrAddMode == Action.EDIT_CARD) {
                editOrAddMode = Action.EDIT_CARD
                val hidePossiblyDefaultCard = intent.extras?.getBoolean(IS_CARD_DEFAULT) ?: false
                isDefaultCard = hidePossiblyDefaultCard
                isToHideDefault = hidePossiblyDefaultCard
            }
            findViewById<Switch>(R.id.cardDefaultSwitch).isChecked = isDefaultCard
            initIsDefault = isDefaultCard
        }
    }

    /**
     * Filled in onCreate in the order ET1 to ET4. Both the card-number watcher and the key
     * listener look up positions here with indexOf.
     */
    var cardNumberEditTexts: MutableList<EditText> = ArrayList()
    private fun createTextWatcher(editText: EditText): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            /**
             * When a group reaches four characters, focus moves to the next group, or to the month
             * field after the last group. For example, the fourth digit in ET2 moves focus to ET3.
             * The number is then rebuilt and Next is re-evaluated.
             */
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                var index = cardNumberEditTexts.indexOf(editText)
                val lastIndex = cardNumberEditTexts.size - 1
                if (editText.text.length == 4 && index != lastIndex) {
                    cardNumberEditTexts[++index].requestFocus()
                } else if (editText.text.length == 4 && index == lastIndex) {
                    findViewById<EditText>(R.id.monthET).requestFocus()
                }
                readCardNumber()
                updateViews()
            }

            override fun afterTextChanged(editable: Editable) {}
        }
    }

    /**
     * A backspace in an empty group other than the first moves focus to the previous group. If
     * that group is full, its last character is removed, and the cursor goes to its end. For
     * example, with ET3 empty and ET2 holding "1234", ET2 becomes "123" and takes focus. Returning
     * true consumes the key.
     */
    private fun createOnKeyListener(editText: EditText): View.OnKeyListener {
        return object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                val index = cardNumberEditTexts.indexOf(editText)
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && editText.text.length == 0 && index != 0) {
                        val editText = cardNumberEditTexts[index - 1]
                        if (editText.text.length == 4) {
                            editText.setText(editText.text.substring(0, editText.text.length - 1))
                        }
                        editText.requestFocus()
                        editText.setSelection(editText.text.length)
                        return true
                    }
                }
                return false
            }
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // SMS_CARD_SUCCESS_REQUEST_CODE is the request code used when starting phone verification on
        // the registration path. Success there is passed back to this screen's caller.
        if(requestCode == PhoneVerificationActivity.SMS_CARD_SUCCESS_REQUEST_CODE && resultCode == RESULT_OK){
            setResult(RESULT_OK)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }



    /**
     * Each field's text goes through its validating setter. A two-character month or year moves
     * focus on even if the setter rejected it: "13" leaves cardMonth null but still moves focus to
     * the year.
     */
    private fun createOtherFieldsTextWatcher(editText: EditText): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val viewID = editText.id
                val string = charSequence.toString()
                if (viewID == findViewById<View>(R.id.monthET).id) {
                    cardMonth = string
                    if (string.length == 2) {
                        findViewById<EditText>(R.id.yearET).requestFocus()
                    }
                } else if (viewID == findViewById<View>(R.id.yearET).id) {
                    cardYear = string
                    if (string.length == 2) {
                        findViewById<EditText>(R.id.cvvET).requestFocus()
                    }
                } else if (viewID == findViewById<View>(R.id.cvvET).id) {
                    cardCvv = string
                }
                updateViews()
            }
            override fun afterTextChanged(editable: Editable) {}
        }
    }

    /**
     * Joins all four groups. For example, "1234", "5678", "9012" and "" give 12 characters, so the
     * cardNumber setter stores null.
     */
    private fun readCardNumber() {
        var cardNumber = ""
        for (editText in cardNumberEditTexts) {
            cardNumber += editText.text.toString()
        }
        this.cardNumber = cardNumber
    }

    /**
     * The single place where Next is enabled or disabled. Every watcher, the switch, bank picks
     * and dialog cancels route through here.
     */
    fun updateViews() {
        val canProceed = canProceed()
        val addCardNextButton = findViewById<MaterialButton>(R.id.addCardNextButton)
        addCardNextButton.isEnabled = canProceed
    }


    /**
     * Add mode needs all four validated fields to be non-null. Edit mode needs a valid month and
     * year, and rejects the case where month, year and default all match their starting values and
     * no valid CVV is set. The CVV field must then be empty or hold at least three characters.
     */
    private fun canProceed(): Boolean {
        logData()
        when (editOrAddMode) {
            Action.ADD_CARD -> {
                return cardYear != null && cardMonth != null && cardNumber != null && cardCvv != null

            }
            Action.EDIT_CARD -> {
                // The && terms group tighter than ||, so the "nothing changed" test is one clause.
                // Toggling only the default switch passes it with an empty CVV.
                if (cardYear == null || cardMonth == null ||
                    cardYear == initYear && cardMonth == initMonth && isDefaultCard == initIsDefault && cardCvv == null)
                    return false
                val cardCVV = findViewById<EditText>(R.id.cvvET)
                val cvvLength = cardCVV.text.length
                // A partly typed CVV such as "12" gives length 2, so Next stays disabled.
                return cvvLength >= 3 || cvvLength == 0

            }
        }
    }


    private fun onNextClicked(addCardNextButton: View) {
        // Disabled to stop a second tap from starting the flow twice. Cancelling the confirmation, or
        // any later field change, runs updateViews, which re-enables the button if the input is valid.
        addCardNextButton.isEnabled=false
        // Edit mode goes straight to confirmation. Add mode asks first through confirmationDialog.
        if (editOrAddMode == Action.EDIT_CARD)
            confirmation()
        else
            confirmationDialog()

    }
    /**
     * Proceed dismisses the dialog and continues to confirmation, which starts phone verification.
     */
    private fun confirmationDialog(){
        val dialog = CustomDialog()
        val args = Bundle()
        args.putString("title", getString(R.string.confirmation))
        args.putInt("negativeIcon", R.drawable.exit_icon)
        val caption = String.format(
            getString(R.string.confirmation_message)
        )
        args.putString("caption", caption)
        args.putString("buttonCaption", getString(R.string.proceed))
        dialog.callback = (object : CustomDialog.Callback {
            override fun onPositive() {
                dialog.dismiss()
                confirmation()


            }

            override fun onNegative() {
                dialog.dismiss()
                updateViews()
            }
        })
        dialog.arguments = args
        dialog.show(supportFragmentManager, "DeleteCardDialog")
    }

    /**
     * Starts phone verification with extras built from the fields. The !! on month, year and CVV
     * rely on canProceed having made them non-null before Next could be tapped. The default flag
     * travels as the string "1" or "0".
     */
    private fun confirmation(){
        println("=== flag confirm "+flag)
        if(flag=="newuser"){
            // The registration path acts only when adding. It starts verification for a result and
            // stays open, so onActivityResult can return RESULT_OK to this screen's caller.
            if (editOrAddMode == Action.ADD_CARD) {
                val intent = Intent(this, PhoneVerificationActivity::class.java)
                intent.putExtra("EXTRA_PHONE_NUMBER", phoneNumber)
                intent.putExtra("EXTRA_PIN", pin)
                intent.putExtra("EXTRA_FULLNAME", fullname)
                intent.putExtra("EXTRA_NAME", name)
                intent.putExtra("EXTRA_EMAIL", email)
                intent.putExtra("EXTRA_FLAG", "newuser")
            

                // The four groups are read from the views rather than from cardNumber, so the
                // receiver gets them separately.
                intent.putExtra("CARD_NO1",findViewById<EditText>(R.id.cardNumberET1).text.toString())
                intent.putExtra("CARD_NO2",findViewById<EditText>(R.id.cardNumberET2).text.toString())
                intent.putExtra("CARD_NO3",findViewById<EditText>(R.id.cardNumberET3).text.toString())
                intent.putExtra("CARD_NO4",findViewById<EditText>(R.id.cardNumberET4).text.toString())
                intent.putExtra("CARD_YEAR", cardYear!!)
                intent.putExtra("CARD_MONTH", cardMonth!!)
                intent.putExtra("CARD_CVV", cardCvv!!)
                intent.putExtra("IS_CARD_DEFAULT", if (isDefaultCard) 1.toString() else 0.toString())
                intent.putExtra(
                    CARD_MODE,
                    PhoneVerificationActivity.Companion.CurrentAction.ADD_BANK_CARD
                )

                println("=== newuser to phoneverify ")

                startActivityForResult(intent,PhoneVerificationActivity.SMS_CARD_SUCCESS_REQUEST_CODE)
            }
        }
        else if (editOrAddMode == Action.ADD_CARD) {
            // Outside registration, verification is started and this screen finishes at once, so
            // no result comes back here.
            val intent = Intent(this, PhoneVerificationActivity::class.java)
            intent.putExtra("CARD_NO1",findViewById<EditText>(R.id.cardNumberET1).text.toString())
            intent.putExtra("CARD_NO2",findViewById<EditText>(R.id.cardNumberET2).text.toString())
            intent.putExtra("CARD_NO3",findViewById<EditText>(R.id.cardNumberET3).text.toString())
            intent.putExtra("CARD_NO4",findViewById<EditText>(R.id.cardNumberET4).text.toString())
            intent.putExtra("CARD_YEAR", cardYear!!)
            intent.putExtra("CARD_MONTH", cardMonth!!)
            intent.putExtra("CARD_CVV", cardCvv!!)
            intent.putExtra("IS_CARD_DEFAULT", if (isDefaultCard) 1.toString() else 0.toString())
            intent.putExtra(
                CARD_MODE,
                PhoneVerificationActivity.Companion.CurrentAction.ADD_BANK_CARD
            )

            startActivity(intent)
            finish()
        } else if (editOrAddMode == Action.EDIT_CARD) {
            // Editing sends no card number, only the index. The CVV goes as an empty string when
            // none was entered.
            val intent = Intent(this, PhoneVerificationActivity::class.java)
            intent.putExtra("CARD_YEAR", cardYear!!)
            intent.putExtra("CARD_MONTH", cardMonth!!)
            intent.putExtra("CARD_INDEX", cardIndex)
            intent.putExtra("IS_CARD_DEFAULT", if (isDefaultCard) 1.toString() else 0.toString())
            intent.putExtra(
                CARD_MODE,
                PhoneVerificationActivity.Companion.CurrentAction.EDIT_BANK_CARD
            )
            intent.putExtra("CARD_CVV", cardCvv ?: "")

            startActivity(intent)
            finish()
        }
    }

    /**
     * Locks the bank picker, shows three masked groups and the real fourth group, and pre-fills
     * the expiry. The setText calls on month and year fire their watchers, which pass the values
     * through the validating setters again.
     */
    private fun transformUi() {
        findViewById<ImageView>(R.id.spinnerDropDownImage).visibility = View.GONE
        findViewById<LinearLayout>(R.id.pickBankLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.pickBankLayout).setOnClickListener{}
        findViewById<TextView>(R.id.activityTitle).text = getString(R.string.edit_card)

        bankName = intent.extras?.getString(BANK_NAME)
        findViewById<TextView>(R.id.spinnerHintTV).text = bankName
        findViewById<TextView>(R.id.spinnerHintTV).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.colorGrayTextc4c4c4
            )
        )
        val starText = getString(R.string.bank_card_stars_no_spaces)
        fillUpDisableCardNumberEditing(
            listOf<String>(
                starText,
                starText,
                starText,
                intent.extras?.getString(CARD_NO4).toString()
            )

        )

        initMonth = intent.extras?.getString(CARD_MONTH)
        // If the starting month from the extra fails validation, cardMonth becomes null while
        // initMonth keeps the raw value, so canProceed stays false until a valid month is entered.
        cardMonth = initMonth
        findViewById<EditText>(R.id.monthET).setText(cardMonth)

        initYear = intent.extras?.getString(CARD_YEAR)
        cardYear = initYear
        findViewById<EditText>(R.id.yearET).setText(cardYear)

        cardIndex = intent.extras?.getString(CARD_INDEX)

    }

    /**
     * Writes each group from the list by position and disables it. The list must have at least as
     * many entries as cardNumberEditTexts.
     */
    private fun fillUpDisableCardNumberEditing(last4Digits: List<String>) {
        for ((index, editText) in cardNumberEditTexts.withIndex()) {
            editText.setText(last4Digits[index])
            editText.isEnabled = false
            editText.isCursorVisible = false
            editText.setBackgroundResource(R.drawable.view_square_disabled_outline)
        }
    }

    /**
     * Asks for confirmation first; only the positive button calls deleteCard.
     */
    private fun showDeleteConfirmationDialog() {
        val dialog = CustomDialog()
        val args = Bundle()
        args.putString("title", getString(R.string.delete_card_dialog_title))
        args.putInt("negativeIcon", R.drawable.exit_icon)
        val caption = String.format(
            getString(R.string.delete_card_dialog_caption),
            getString(R.string.delete_card)
        )
        args.putString("caption", caption)
        args.putString("buttonCaption", getString(R.string.delete))
        dialog.callback = (object : CustomDialog.Callback {
            override fun onPositive() {
                dialog.dismiss()
                deleteCard()
            }

            override fun onNegative() {
                dialog.dismiss()
            }
        })
        dialog.arguments = args
        dialog.show(supportFragmentManager, "DeleteCardDialog")
    }

    /**
     * Acts only in edit mode. It sends the delete command with the cached user's number and pin
     * and the card index. On success it returns RESULT_OK to the caller and closes; on failure it
     * shows the response text in an error dialog.
     */
    private fun deleteCard() {
        if (editOrAddMode == Action.EDIT_CARD) {
            val bodyParams = HashMap<String, String>()
            bodyParams["command"] = "MOBILE_DELETECARD"
            bodyParams["username"] = Session.instance.cachedUser!!.number
            bodyParams["pin"] = Session.instance.cachedUser!!.pin
            bodyParams["cardindex"] = cardIndex!!
            Services.repository.deleteCard(bodyParams, object : ApiCallbacks {
                override fun onSuccess(responseString: String) {
                    setResult(RESULT_OK)
                    finish()
                }

                override fun onFail(responseString: String) {
                    showErrorDialog(responseString)
                }
            })
        }
    }

    /**
     * An informational dialog; both buttons only dismiss it.
     */
    private fun showDialog() {
        val dialog = CustomDialog()
        dialog.arguments = Bundle()
        dialog.arguments?.putString("title", getString(R.string.reminder))
        dialog.arguments?.putString("caption", getString(R.string.contact_your_card))
        dialog.arguments?.putString("buttonCaption", getString(R.string.got_it))
        dialog.callback = (object : CustomDialog.Callback {
            override fun onPositive() {
                dialog.dismiss()
            }

            override fun onNegative() {
                dialog.dismiss()
            }
        })
        dialog.show(supportFragmentManager, "")
    }

    /**
     * The dialog has no title; the caption is the failure text passed in.
     */
    private fun showErrorDialog(errorMessage: String) {
        val dialog = CustomDialog()
        val args = Bundle()
        args.putInt("negativeIcon", R.drawable.exit_icon)
        args.putString("caption", errorMessage)
        args.putString("buttonCaption", getString(R.string.Ok))
        dialog.callback = (object : CustomDialog.Callback {
            override fun onPositive() {
                dialog.dismiss()
            }

            override fun onNegative() {
                dialog.dismiss()
            }
        })
        dialog.arguments = args
        dialog.show(supportFragmentManager, "ErrorDialog")
    }

    /**
     * Sizes the picker list at 54 dp per bank for up to three banks, so 2 banks give 108 dp. Four
     * or more are capped at 189 dp, so the rest scroll. dpToPx converts the result to pixels.
     */
    fun adjustSpinnerHeight(numberItems:Int){
        val recyclerView = findViewById<RecyclerView>(R.id.spinnerRecyclerView)
        val layoutParams: ViewGroup.LayoutParams = recyclerView.layoutParams
        layoutParams.height =  dpToPx(when (numberItems) {
            0 -> 0
            1 -> 54
            2->108
            3 -> 162
            else -> 189 //54*3+27
        })
        recyclerView.layoutParams = layoutParams
    }

    private fun logData() {
    }

}

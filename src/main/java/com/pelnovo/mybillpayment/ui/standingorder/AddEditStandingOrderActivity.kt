/*
 * Lets the user create a standing order or edit an existing one, choosing an order type, a target
 * account, phone number, meter or charity, an amount and a day of the month, plus an optional SMS
 * number. The flow comes from EXTRA_ORDER_ACTION_TYPE. loadProducts fetches the order types; in
 * the add flow a type pick runs identifyTopUpType, setUpSpinnerContent and transformUi in that
 * order, while the edit flow runs identifyTopUpType and transformUi right after the load.
 * transformUi then calls getAmounts, which decides between a free amount field and an amount
 * drop-down. The form's data sits in property setters that normalise input to a valid value or
 * null. Text watchers and spinner callbacks feed those setters and then recheck the save button,
 * and saveStandingOrder sends the values to Services.repository.
 */
package com.pelnovo.mybillpayment.ui.standingorder

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.loader.content.CursorLoader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiProductsAmountCallback
import com.pelnovo.mybillpayment.data.repository.ApiProductsCallback
import com.pelnovo.mybillpayment.model.Account
import com.pelnovo.mybillpayment.model.GetSoCharitylist
import com.pelnovo.mybillpayment.model.StandingOrderItem
import com.pelnovo.mybillpayment.ui.standingorder.recycler.SpinnerWithHintAdapter
import com.pelnovo.mybillpayment.ui.topup.AddNewTopUpActivity
import com.pelnovo.mybillpayment.ui.topup.TopUpActivity
import com.pelnovo.mybillpayment.ui.topup.recycler.AccountSpinnerCallback
import com.pelnovo.mybillpayment.ui.topup.recycler.BankNameSpinnerCallback
import com.pelnovo.mybillpayment.ui.topup.recycler.GetSoCharitySpinnerCallback
import com.pelnovo.mybillpayment.ui.topup.recycler.TopUpSpinnerAdapter
import com.pelnovo.mybillpayment.ui.topup.recycler.TopUpSpinnerGetSoCharityAdapter
import com.pelnovo.mybillpayment.util.kotlin.getLocaleCurrencyIdentifier
import com.pelnovo.mybillpayment.util.kotlin.trimAllWhiteSpaces
import com.pelnovo.mybillpayment.util.kotlin.extensions.dpToPx
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.showSuccessDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup
import kotlinx.android.synthetic.main.activity_add_standing_order.*
import java.text.DecimalFormatSymbols
import java.util.regex.Pattern

/**
 * Registers with Session in onCreate and unregisters in onDestroy, so an invalidated session shows
 * the invalid-session dialog for as long as the screen exists.
 */
class AddEditStandingOrderActivity : AppCompatActivity(), Session.SessionListener {

    /**
     * EXTRA_ORDER_ITEM carries the parcelable StandingOrderItem read in onCreate, and
     * EXTRA_ORDER_ACTION_TYPE a serializable Action. ADD_NEW_ACCOUNT is the request code for
     * AddNewTopUpActivity, matched again in onActivityResult.
     */
    companion object {
        const val EXTRA_ORDER_ITEM = "EXTRA_ORDER_ITEM"
        const val EXTRA_ORDER_ACTION_TYPE = "EXTRA_ORDER_ACTION_TYPE"
        const val ADD_NEW_ACCOUNT = 281
    }

    /**
     * Holds the index of the picked account, or "" after a charity pick. It is sent first to
     * addStandingOrderItem with !!, so the add flow needs one of those picks before saving.
     */
    var index: String? = null
    var product: String? = null
    /**
     * The stored form depends on topUpType, so identifyTopUpType must run before this is assigned.
     * Assigning null leaves the current value as it is, while blank text, or any top-up type not
     * listed below (including a null type), stores null.
     */
    var accountNo: String? = null
        set(value) {
            if (value != null) {
                if (value.trim() == "") {
                    field = null
                    return
                }
                when (topUpType) {
                    TopUpActivity.TopUpType.EASI,
                    TopUpActivity.TopUpType.PROGRESIF,
                    TopUpActivity.TopUpType.IMAGINEWISHPREPAID -> {
                        // phone numbers are stored with the 673 country code prefix
                        var number = trimAllWhiteSpaces(value.trim())
                        if (number.isEmpty()) {
                            field = null
                            return
                        }
                        // Dropping a leading '+' turns "+7123456" into "7123456" before the prefix
                        // is added.
                        if (number[0] == '+') {
                            number = number.substring(1)
                        }
                        field = "673" + number
                        return
                    }
                    TopUpActivity.TopUpType.ELECTRIC,
                    TopUpActivity.TopUpType.DES,
                    TopUpActivity.TopUpType.PROGRESIFPOSTPAID -> {
                        // Meter and postpaid account numbers are only trimmed, with no country
                        // code added.
                        val trimmed = value.trim()
                        if (value.isNotEmpty()) {
                            field = trimmed
                            return
                        }
                        field = null
                        return
                    }
                    else -> {
                    }
                }
                field = null
            }
        }
    var desc: String? = null
    /**
     * Example: "  Home  " is stored as "Home", while null, all-blank text or text over 255
     * characters after trimming stores null, which keeps canProceed false.
     */
    var description: String? = null
        set(value) {
            val trimmed = value?.trim()
            if (trimmed != null && trimmed.length in 1..255) {
                field = trimmed
                return
            }
            field = null
        }
    /**
     * Every occurrence of currencyPrefix is removed after trimming, so text that carries the
     * prefix stores only the number part. Null, or nothing left after removal, stores null.
     */
    var amount: String? = null
        set(value) {
            if (value != null) {
                val str = value.trim().replace(currencyPrefix, "")
                str.trim()
                if (str.length > 0) {
                    field = str
                    return
                }
            }
            field = null
        }
    /**
     * Holds the charity name picked from the charity list, or in the edit flow the stored order's
     * number. canProceedCharity requires it, and it is sent in place of the account number when a
     * charity order is added.
     */
    var getcharityname: String? = null
    /**
     * Keeps only whole numbers from 1 to 31: "15" is stored, while "0", "32" or "abc" store null,
     * since a failed parse is caught and falls through to null.
     */
    var daySet: String? = null
        set(value) {
            val trimmed = value?.trim()
            if (trimmed != null && trimmed.length > 0) {
                try {
                    val day = value!!.toLong()
                    if (day in 1L..31L) {
                        field = trimmed
                        return
                    }
                } catch (e: Exception) {
                }
            }
            field = null
        }
    /**
     * Whitespace is removed, a leading '+' is dropped and 673 is prepended, so "712 3456" becomes
     * "6737123456". Null or blank text stores null. Callers pass numbers already stripped of 673
     * by parseNumber.
     */
    var notifySms: String? = null
        set(value) {
            if (value != null) {
                var number = trimAllWhiteSpaces(value.trim())
                if (number.isEmpty()) {
                    field = null
                    return
                }
                if (number[0] == '+') {
                    number = number.substring(1)
                }
                field = "673" + number
                return
            }
            field = null
        }

    /**
     * Read from the intent in onCreate. If the extra is missing it stays null, and loadProducts
     * and transformUi then do no flow-specific work.
     */
    var actionType: Action? = null

    var accounts: List<Account>? = null
    var getsocharitylist: List<GetSoCharitylist>? = null
    /**
     * phoneNumber keeps the picked account's number as received; phoneNumberParse is the same
     * number after parseNumber, with 673 or +673 removed.
     */
    var phoneNumber: String? = null
    var phoneNumberParse: String? = null

    /**
     * Set only by identifyTopUpType. It drives the accountNo setter, the layout in transformUi,
     * which list setUpSpinnerContent fetches and which amounts get reformatted.
     */
    var topUpType: TopUpActivity.TopUpType? = null
    /**
     * Set when getAmounts succeeds. While it is null, the range check in saveStandingOrder is
     * skipped.
     */
    var amountViewType: TopUpActivity.AmountType? = null
    /**
     * Only present in the edit flow; its fields seed the form in transformUi and its index
     * identifies the order in editStandingOrderItem.
     */
    var passedStandingOrder: StandingOrderItem? = null

    var spinnerAdapter: TopUpSpinnerAdapter? = null
    var spinnerGetSoCharityAdapter: TopUpSpinnerGetSoCharityAdapter? = null

    /**
     * The bounds come from a RANGE amount response. Both start at 0, and because the save check
     * runs only when the bounds differ, no range is enforced until a RANGE response arrives.
     */
    var productLowRange: Int = 0
    var productHighRange: Int = 0
    /**
     * Request codes for the contact picker; onActivityResult accepts both.
     */
    val PICK_CONTACT_PROGRESIF_EASI = 708
    val PICK_CONTACT_POWER = 709



    var LOG_TAG: String? = "AddEditStandingOrderActivity"
    /**
     * Holds the order type names from the last successful loadProducts. The list is cleared and
     * refilled on each load and is shown by the order-type spinner.
     */
    var products: MutableList<String> = ArrayList()
    /**
     * Computed once when the activity is constructed. It is prepended to amounts shown in the
     * drop-down hint and stripped again by the amount setter.
     */
    var currencyPrefix: String = getLocaleCurrencyIdentifier()

    /**
     * Called by Session on each registered listener when the session ends.
     */
    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    /**
     * Removes the listener added in onCreate, so Session no longer calls back into this activity
     * once it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        Session.instance.removeListener(this)
    }

    /**
     * The extras are read before loadProducts because its success callback branches on actionType
     * and, in the edit flow, needs product to pick the top-up type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_add_standing_order)
        toolbarSetup()
        Session.instance.addListener(this)
        setUpSpinners()

        intent?.extras?.let {

            if (intent.hasExtra(EXTRA_ORDER_ACTION_TYPE))
                actionType = intent.getSerializableExtra(EXTRA_ORDER_ACTION_TYPE) as Action
            if (intent.hasExtra(EXTRA_ORDER_ITEM)) {
                passedStandingOrder = intent.getParcelableExtra(EXTRA_ORDER_ITEM)
                // The stored order's name doubles as the product that identifyTopUpType maps to a
                // type; !! requires the item extra to be non-null when present.
                product = passedStandingOrder!!.name
            }

        }



        // A tap on the background closes only the top-up spinner; the day, amount and order-type
        // lists are closed through closeAllSpinnersExceptCurrent or the back button.
        rootLayout.setOnClickListener {
            closeSpinner()
        }



        // Each watcher is keyed by its view id, so its text goes into that field's setter and the
        // save button is rechecked on every keystroke.
        meterNumberET.addTextChangedListener(TextWatcher(meterNumberET.id))
        descriptionET.addTextChangedListener(TextWatcher(descriptionET.id))
        amountET.addTextChangedListener(TextWatcher(amountET.id))
        phoneNumberPowerInstantET.addTextChangedListener(TextWatcher(phoneNumberPowerInstantET.id))


        // saveStandingOrder disables the button itself, so a second tap cannot send the same
        // request again.
        saveButton.setOnClickListener {
            saveStandingOrder(it)

        }

        // In the add flow onResume also calls loadProducts, so the first display loads them twice.
        loadProducts()
    }

    /**
     * Sizes the spinner list for up to three rows of 54dp each.
     */
    fun adjustSpinnerHeight(size: Int) {
        // Heights are 0, 54 and 108 dp for zero to two rows. Any other count, negative ones
        // included, gets 162 dp, so a list of 5 is as tall as a list of 3.
        val layoutParams = spinnerRecyclerView.layoutParams
        layoutParams.height = dpToPx(
            when (size) {
                0 -> 0
                1 -> 54
                2 -> 108
                else -> 162
            }
        )
        spinnerRecyclerView.layoutParams = layoutParams
    }

    private fun closeSpinner() {
        // Only the top-up spinner is hidden here; the other spinner components keep their state.
        if (topUpSpinnerComponent.visibility == View.VISIBLE) {
            topUpSpinnerComponent.visibility = View.GONE
        }
    }

    /**
     * Each press closes at most one open spinner, checked in the order amount, day, order type,
     * top-up. The screen is left only when none is open, and a press is ignored while the loading
     * screen shows.
     */
    override fun onBackPressed() {
        if (amountSpinnerComponent.visibility == View.VISIBLE) {
            amountSpinnerComponent.visibility = View.GONE
        } else if (daySpinnerComponent.visibility == View.VISIBLE) {
            daySpinnerComponent.visibility = View.GONE
        } else if (orderTypeSpinnerComponent.visibility == View.VISIBLE) {
            orderTypeSpinnerComponent.visibility = View.GONE
        } else if (topUpSpinnerComponent.visibility == View.VISIBLE) {
            topUpSpinnerComponent.visibility = View.GONE
        } else if (!isLoadingScreenDisplayed()) {
            super.onBackPressed()
        }
    }

    /**
     * The toolbar home button finishes without calling setResult, so the caller gets the default
     * RESULT_CANCELED.
     */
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
     * Every load replaces the product list and rebuilds the spinner content. It runs from
     * onCreate, from onResume in the add flow and after a new account is added.
     */
    private fun loadProducts() {
        showLoadingScreen()
        Services.repository.getStandingOrderProducts(object : ApiProductsCallback {
            // The loading screen is hidden before the list is replaced. In the add flow only the
            // order-type spinner is rebuilt, so values already typed or picked stay in place.
            override fun onSuccess(responseString: List<String>) {
                hideLoadingScreen()
                products.clear()
                products.addAll(responseString)
                setUpSpinnerContent(responseString)
                when (actionType) {
                    Action.ADD_NEW_ORDER -> {
                        setUpOrderTypeSpinner()
                    }
                    Action.EDIT_ORDER -> {
                        // identifyTopUpType must run before transformUi, whose assignment to
                        // accountNo depends on topUpType. setUpSpinnerContent ran just before with
                        // topUpType still null on the first edit load, so no account list is
                        // fetched in that case.
                        identifyTopUpType()
                        transformUi()
                    }
                    else -> {}
                }
            }

            // On failure the loading screen is hidden and no message is shown; products and the
            // form keep their previous state.
            override fun onFail() {
                hideLoadingScreen()
            }

        })
    }

    /**
     * Prepares the top-up list and its "add new" action, then starts the fetch that matches
     * topUpType. While topUpType is null, as on the first add load, nothing is fetched; the
     * order-type pick calls this again after setting the type.
     */
    private fun setUpSpinnerContent(items: List<String>) {

        when (topUpType) {
            else -> {}
        }

        val layoutManager = LinearLayoutManager(this)
        spinnerRecyclerView.layoutManager = layoutManager
        spinnerRecyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER

        /* "Add new" click listener */
        addNewMeterLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val intent = Intent(this@AddEditStandingOrderActivity, AddNewTopUpActivity::class.java)
                intent.putExtra("TOP_UP_TYPE", topUpType!!)
                closeSpinner()
                startActivityForResult(intent, ADD_NEW_ACCOUNT)

            }
        })
        // Phone, meter and postpaid account types load the saved account list, gift card types
        // load denominations, CHARITY loads the charity list and any other type fetches nothing.
        when (topUpType) {
            TopUpActivity.TopUpType.EASI,
            TopUpActivity.TopUpType.PROGRESIF,
            TopUpActivity.TopUpType.PROGRESIFPOSTPAID -> {
                setUpNonGiftCardSpinner()
            }
            TopUpActivity.TopUpType.IMAGINEWISHPREPAID,
            TopUpActivity.TopUpType.ELECTRIC -> {
                setUpNonGiftCardSpinner()
            }
            TopUpActivity.TopUpType.ITUNES,
            TopUpActivity.TopUpType.BLIZZARD -> {
                setUpGiftCardSpinner()
            }
            TopUpActivity.TopUpType.MINECRAFT -> {
                setUpGiftCardSpinner()
            }
            TopUpActivity.TopUpType.KARMAKOIN -> {
                setUpGiftCardSpinner()
            }
            TopUpActivity.TopUpType.CRUNCHYROLL -> {
                setUpGiftCardSpinner()
            }
            TopUpActivity.TopUpType.ROBLOX -> {
                setUpGiftCardSpinner()
            }
            TopUpActivity.TopUpType.PLAYSTATION -> {
                setUpGiftCardSpinner()
            }
            TopUpActivity.TopUpType.NINTENDO -> {
                setUpGiftCardSpinner()
            }
            TopUpActivity.TopUpType.XBOX -> {
                setUpGiftCardSpinner()
            }
            TopUpActivity.TopUpType.WOW -> {
                setUpGiftCardSpinner()
            }
            TopUpActivity.TopUpType.IMAGINEWIFIPREPAID -> {
                setUpGiftCardSpinner()
            }
            TopUpActivity.TopUpType.GOOGLE -> {
                setUpGiftCardSpinner()
            }
            TopUpActivity.TopUpType.CHARITY -> {
                setUpGetSoCharitySpinner()
            }
            TopUpActivity.TopUpType.DES -> {
                setUpNonGiftCardSpinner()
            }
            else -> {}
        }

    }


    private fun setUpGiftCardSpinner() {
        // The request is sent only when product is set, and the reply goes to a
        // GiftCardDenominationCallback built with this activity.
        product?.let { Services.repository.getGiftCardDenomination(it, GiftCardDenominationCallback(this)) }

    }
    private fun setUpNonGiftCardSpinner() {
        println("=== standing product:" + product)
        // The account list is fetched for the current product name; the reply goes to an
        // AccountListCallback built with this activity.
        product?.let { Services.repository.getAccountList(it, AccountListCallback(this)) }

    }

    private fun setUpGetSoCharitySpinner() {
        // Unlike the other two fetches, this one does not depend on product.
        Services.repository.getSoCharityList(SoCharityListCallback(this))

    }

    /**
     * Wraps each denomination in an Account, passing the denomination as the third constructor
     * argument and "" for the other three, so a denomination list can fill an account list. Order
     * is kept, and an empty list gives an empty list.
     */
    fun convertDenominationsToAccounts(denominations: List<String>): List<Account> {
        val accounts = mutableListOf<Account>()
        for (denomination in denominations) {
            accounts.add(Account("", "", denomination, ""))
        }
        return accounts.toList()
    }

    private fun setUpOrderTypeSpinner() {

        // The adapter is given the products list that loadProducts keeps refilling.
        val spinnerAdapter = SpinnerWithHintAdapter(products)
        spinnerAdapter.callback = object : BankNameSpinnerCallback {
            // The steps run in order: product is stored, the type is derived from it, the
            // type-specific list is fetched, and transformUi clears old values and lays out the
            // form. Charity orders are then checked by the watchers and pickers through
            // updateViewsCharity, not updateViews.
            override fun onSomethingPicked(product: String) {
                orderTypeHintTV.text = product
                this@AddEditStandingOrderActivity.product = product
                orderTypeSpinnerComponent.visibility = View.GONE
                identifyTopUpType()
                setUpSpinnerContent(products)
                transformUi()
                if(!product.contains("Charities"))  updateViews()

            }

            override fun onNothingPicked() {
                // do nothing
            }
        }

        // wire the adapter
        val spinnerRecyclerView = orderTypeSpinnerComponent.findViewById<RecyclerView>(R.id.spinnerRecyclerView)
        spinnerRecyclerView.adapter = spinnerAdapter
    }

    private fun identifyTopUpType() {
        // Names are matched exactly. "Progresif TopUp" maps to PROGRESIF, and any name not listed,
        // for example "Foo", falls back to ELECTRIC.
        topUpType = when (product) {
            "EASI Top-Up" -> TopUpActivity.TopUpType.EASI
            "imagine Wish Prepaid" -> TopUpActivity.TopUpType.IMAGINEWISHPREPAID
            "Progresif Postpaid" -> TopUpActivity.TopUpType.PROGRESIFPOSTPAID
            "Progresif TopUp" -> TopUpActivity.TopUpType.PROGRESIF
            "DES Postpaid" -> TopUpActivity.TopUpType.DES
            "POWERInstant" -> TopUpActivity.TopUpType.ELECTRIC
            "Charities" -> TopUpActivity.TopUpType.CHARITY
            else -> TopUpActivity.TopUpType.ELECTRIC
        }
    }

    /**
     * The description, amount and day rows are shown first, and the branch for the current flow
     * and topUpType then hides or fills the rest.
     */
    private fun transformUi() {
        descriptionLayout.visibility = View.VISIBLE
        amountLayout.visibility = View.VISIBLE
        dayLayout.visibility = View.VISIBLE


        /* changes the UI based on the flow: adding a new order or editing an existing one */
        when (actionType) {
            Action.ADD_NEW_ORDER -> {
                // Clears the fields before the new layout. Its setText("") calls run the watchers,
                // which also set accountNo, description and notifySms to null, so switching order
                // type starts from an empty, unsavable form.
                this.invalidateData()
                orderSpinnerDropDownImage.visibility = View.VISIBLE
                when (topUpType) {
                    TopUpActivity.TopUpType.EASI -> {
                        meterNumberLayout.visibility = View.GONE
                        addNewMeterLayout.visibility = View.VISIBLE
                        topUpSpinnerLayout.visibility = View.VISIBLE
                        amountET.visibility = View.GONE
                        amountSpinnerLayout.visibility = View.VISIBLE
                        phoneNumberPowerInstantLayout.visibility = View.GONE
                        spinnerTV.hint = getString(R.string.choose_phone_number)
                        addNewProductTV.text = getString(R.string.add_new_number)
                        descriptionET.isEnabled = false
                        descriptionET.isCursorVisible = false
                        descriptionET.setTextColor(ContextCompat.getColor(this, R.color.colorGrayTextc4c4c4))
                        // For phone number types the description comes from the picked account, so
                        // the field is greyed out and cannot be edited.
                        topUpSpinnerImage.setImageResource(R.drawable.y_standingorder_icon)

                    }
                    TopUpActivity.TopUpType.IMAGINEWISHPREPAID -> {
                        meterNumberLayout.visibility = View.GONE
                        addNewMeterLayout.visibility = View.VISIBLE
                        topUpSpinnerLayout.visibility = View.VISIBLE
                        amountET.visibility = View.GONE
                        amountSpinnerLayout.visibility = View.VISIBLE
                        phoneNumberPowerInstantLayout.visibility = View.GONE
                        spinnerTV.hint = getString(R.string.choose_phone_number)
                        addNewProductTV.text = getString(R.string.add_new_number)
                        descriptionET.isEnabled = false
                        descriptionET.isCursorVisible = false
                        descriptionET.setTextColor(ContextCompat.getColor(this, R.color.colorGrayTextc4c4c4))
                        topUpSpinnerImage.setImageResource(R.drawable.y_standingorder_icon)

                    }
                    TopUpActivity.TopUpType.DES -> {
                        meterNumberLayout.visibility = View.GONE
                        addNewMeterLayout.visibility = View.VISIBLE
                        topUpSpinnerLayout.visibility = View.VISIBLE
                        amountET.visibility = View.VISIBLE
                        amountSpinnerLayout.visibility = View.GONE
                        phoneNumberPowerInstantLayout.visibility = View.GONE
                        spinnerTV.hint = getString(R.string.choose_account)
                        addNewProductTV.text = getString(R.string.add_account)
                    }
                    TopUpActivity.TopUpType.PROGRESIFPOSTPAID -> {
                        meterNumberLayout.visibility = View.GONE
                        addNewMeterLayout.visibility = View.VISIBLE
                        topUpSpinnerLayout.visibility = View.VISIBLE
                        amountET.visibility = View.VISIBLE
                        amountSpinnerLayout.visibility = View.GONE
                        phoneNumberPowerInstantLayout.visibility = View.GONE
                        spinnerTV.hint = getString(R.string.choose_account)
                        addNewProductTV.text = getString(R.string.add_account)
                    }

                    TopUpActivity.TopUpType.PROGRESIF -> {
                        meterNumberLayout.visibility = View.GONE
                        addNewMeterLayout.visibility = View.VISIBLE
                        topUpSpinnerLayout.visibility = View.VISIBLE
                        amountET.visibility = View.VISIBLE
                        amountSpinnerLayout.visibility = View.GONE
                        phoneNumberPowerInstantLayout.visibility = View.GONE
                        descriptionET.isEnabled = false
                        descriptionET.isCursorVisible = false
                        descriptionET.setTextColor(ContextCompat.getColor(this, R.color.colorGrayTextc4c4c4))
                        topUpSpinnerImage.setImageResource(R.drawable.y_standingorder_icon)
                        spinnerTV.hint = getString(R.string.choose_phone_number)
                        addNewProductTV.text = getString(R.string.add_new_number)
                    }
                    TopUpActivity.TopUpType.ELECTRIC -> {
                        meterNumberLayout.visibility = View.GONE
                        addNewMeterLayout.visibility = View.VISIBLE
                        topUpSpinnerLayout.visibility = View.VISIBLE
                        amountET.visibility = View.VISIBLE
                        amountSpinnerLayout.visibility = View.GONE
                        phoneNumberPowerInstantLayout.visibility = View.VISIBLE

                        spinnerTV.hint = getString(R.string.choose_meter_number)
                        addNewProductTV.text = getString(R.string.add_new_meter)
                        topUpSpinnerImage.setImageResource(R.drawable.y_standingorder_icon)
                        // Only ELECTRIC gets a contact picker; a picked number is written into the
                        // SMS field, whose watcher stores it as notifySms.
                        contactsImagePowerInstant.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                onContactsClicked(contactsImagePowerInstant)

                            }
                        })

                    }
                    // A charity order has no description row and no "add new" row, and its amount
                    // is typed freely under the donation hint.
                    TopUpActivity.TopUpType.CHARITY -> {
                        meterNumberLayout.visibility = View.GONE
                        addNewMeterLayout.visibility = View.GONE
                        amountET.visibility = View.VISIBLE
                        amountET.hint = getString(R.string.donation_amount)
                        amountSpinnerLayout.visibility = View.GONE
                        phoneNumberPowerInstantLayout.visibility = View.GONE
                        topUpSpinnerLayout.visibility = View.VISIBLE
                        descriptionLayout.visibility = View.GONE
                        topUpSpinnerImage.setImageResource(R.drawable.y_standingorder_icon)

                        spinnerTV.hint = getString(R.string.donate_to)
                    }
                    else -> {
                    }
                }
                // getAmounts runs after the layout because transformAmount may replace the amount
                // field with a drop-down again.
                getAmounts()
            }

            Action.EDIT_ORDER -> {
                // For charities the stored number is the charity name, and the description field
                // shows that name rather than the stored description.
                if(product!!.contains("Charities")){
                    passedStandingOrder?.let {
                        getcharityname = it.number
                        description = it.description
                    amount = it.amount
                    daySet = it.days
                    notifySms = parseNumber(it.notifySms)
                    }
                    descriptionET.setText(getcharityname)
                }else{
                    passedStandingOrder?.let {
                        // Each value goes through its setter, so the stored order is normalised
                        // the same way as typed input; accountNo uses the topUpType set just
                        // before.
                        accountNo = it.number
                        description = it.description
                        amount = it.amount
                        daySet = it.days
                        // The stored SMS number already has its 673, which the setter adds back.
                        notifySms = parseNumber(it.notifySms)
                    }
                    // setText runs the description watcher, which stores the text again through
                    // the setter and rechecks the save button.
                    descriptionET.setText(description)
                }

                activityTitle.text = getString(R.string.edit_standing_order)
                orderTypeHintTV.text = product
                daySpinnerHintTV.text = daySet
                orderSpinnerDropDownImage.visibility = View.GONE

                // In the edit flow the account, meter or number cannot be changed. Its field is
                // filled and disabled, and only the amount, day and SMS number remain editable.
                when (topUpType) {
                    TopUpActivity.TopUpType.DES -> {
                        topUpSpinnerLayout.visibility = View.GONE
                        meterNumberLayout.visibility = View.GONE
                        phoneNumberProgresifEasiLayout.visibility = View.GONE
                        meterNumberLayout.visibility = View.VISIBLE
                        meterNumberET.setText(accountNo)
                        meterNumberET.isEnabled = false
                        meterNumberET.isCursorVisible = false
                        amountSpinnerLayout.visibility = View.GONE
                        amountET.visibility = View.VISIBLE
                        // setText runs the amount watchers. For DES and PROGRESIFPOSTPAID, text
                        // such as "12.50" with '.' as separator matches the two-decimal pattern
                        // and is left unchanged.
                        amountET.setText(amount)
                        phoneNumberPowerInstantLayout.visibility = View.GONE

                    }

                    TopUpActivity.TopUpType.PROGRESIFPOSTPAID -> {
                        topUpSpinnerLayout.visibility = View.GONE
                        meterNumberLayout.visibility = View.GONE
                        phoneNumberProgresifEasiLayout.visibility = View.GONE
                        meterNumberLayout.visibility = View.VISIBLE
                        meterNumberET.setText(accountNo)
                        meterNumberET.isEnabled = false
                        meterNumberET.isCursorVisible = false
                        amountSpinnerLayout.visibility = View.GONE
                        amountET.visibility = View.VISIBLE
                        amountET.setText(amount)
                        phoneNumberPowerInstantLayout.visibility = View.GONE
                    }
                    TopUpActivity.TopUpType.PROGRESIF -> {
                        topUpSpinnerLayout.visibility = View.GONE
                        meterNumberLayout.visibility = View.GONE
                        phoneNumberProgresifEasiLayout.visibility = View.VISIBLE
                        // Shows accountNo without its first six characters, which requires it to
                        // have at least six; a shorter string makes substring throw.
                        phoneNumberProgresifEasiET.setText(accountNo?.substring(6))
                        phoneNumberProgresifEasiET.isEnabled = false
                        phoneNumberProgresifEasiET.isCursorVisible = false
                        contactsImageProgresifEasi.visibility = View.GONE
                        amountSpinnerLayout.visibility = View.GONE
                        amountET.visibility = View.VISIBLE
                        amountET.setText(amount)
                        phoneNumberPowerInstantLayout.visibility = View.GONE
                    }
                    TopUpActivity.TopUpType.CHARITY -> {
                        meterNumberLayout.visibility = View.GONE
                        addNewMeterLayout.visibility = View.GONE
                        amountSpinnerLayout.visibility = View.GONE
                        amountET.visibility = View.VISIBLE
                        amountET.setText(amount)
                        descriptionET.isEnabled = false
                        descriptionET.isCursorVisible = false
                        phoneNumberPowerInstantLayout.visibility = View.GONE

                    }
                    TopUpActivity.TopUpType.EASI -> {
                        meterNumberLayout.visibility = View.GONE
                        phoneNumberProgresifEasiLayout.visibility = View.VISIBLE
                        phoneNumberProgresifEasiET.setText(accountNo?.substring(6))
                        phoneNumberProgresifEasiET.isEnabled = false
                        phoneNumberProgresifEasiET.isCursorVisible = false
                        contactsImageProgresifEasi.visibility = View.GONE
                        amountET.visibility = View.GONE
                        amountSpinnerLayout.visibility = View.VISIBLE
                        // The stored amount is shown in the drop-down hint with the currency
                        // prefix in front.
                        if(amount != "") amountSpinnerHintTV.text =  "$currencyPrefix$amount"
                        phoneNumberPowerInstantLayout.visibility = View.GONE


                    }
                    TopUpActivity.TopUpType.ELECTRIC -> {
                        topUpSpinnerLayout.visibility = View.GONE
                        meterNumberLayout.visibility = View.GONE
                        phoneNumberProgresifEasiLayout.visibility = View.GONE
                        meterNumberLayout.visibility = View.VISIBLE
                        meterNumberET.setText(accountNo)
                        meterNumberET.isEnabled = false
                        meterNumberET.isCursorVisible = false
                        amountSpinnerLayout.visibility = View.GONE
                        amountET.visibility = View.VISIBLE
                        amountET.setText(amount)
                        phoneNumberPowerInstantLayout.visibility = View.VISIBLE
                        // The field shows the SMS number without its 673 prefix.
                        phoneNumberPowerInstantET.setText(notifySms?.substring(3))
                        // The SMS field stays editable in the edit flow, and its watcher updates
                        // notifySms on each change.
                        phoneNumberPowerInstantET.isEnabled = true
                        phoneNumberPowerInstantET.isCursorVisible = true

                        contactsImagePowerInstant.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                onContactsClicked(contactsImagePowerInstant)

                            }
                        })

                    }
                    TopUpActivity.TopUpType.IMAGINEWISHPREPAID -> {
                        meterNumberLayout.visibility = View.GONE
                        phoneNumberProgresifEasiLayout.visibility = View.VISIBLE
                        phoneNumberProgresifEasiET.setText(accountNo?.substring(6))
                        phoneNumberProgresifEasiET.isEnabled = false
                        phoneNumberProgresifEasiET.isCursorVisible = false
                        contactsImageProgresifEasi.visibility = View.GONE
                        amountET.visibility = View.GONE
                        amountSpinnerLayout.visibility = View.VISIBLE
                        if(amount != ""){ amountSpinnerHintTV.text = "$currencyPrefix$amount"}
                        phoneNumberPowerInstantLayout.visibility = View.GONE
                    }
                    else -> {
                    }
                }
                // Amounts are fetched in both flows, so a DROP_DOWN response can still replace the
                // amount field after the edit layout is applied.
                getAmounts()
            }
            else -> {}
        }

    }

    /**
     * Handles a pick from the account list and fills the number, description and index used when
     * saving.
     */
    fun getSpinnerAdapterCallback(): AccountSpinnerCallback {
        return object : AccountSpinnerCallback {
            override fun onSomethingPicked(account: Account) {

                // Example: "6737123456" is parsed to "7123456", shown as is, and stored in
                // accountNo as "6737123456" for phone types, because the setter adds 673 again.
                // Numbers without the prefix are unchanged.
                phoneNumber = account.number
                phoneNumberParse = parseNumber(account.number)
                spinnerTV.text = phoneNumberParse
                accountNo = phoneNumberParse
                // The picked account's index is what addStandingOrderItem later receives.
                index = account.index
                // All six account-based types copy the account's description into both the field
                // and the property; for other types the description is left as it was.
                when (topUpType) {
                    TopUpActivity.TopUpType.EASI -> {
                        descriptionET.setText(account.description)
                        description = account.description
                    }
                    TopUpActivity.TopUpType.IMAGINEWISHPREPAID -> {
                        descriptionET.setText(account.description)
                        description = account.description
                    }
                    TopUpActivity.TopUpType.PROGRESIF -> {
                        descriptionET.setText(account.description)
                        description = account.description
                    }
                    TopUpActivity.TopUpType.ELECTRIC -> {
                        descriptionET.setText(account.description)
                        description = account.description
                    }
                    TopUpActivity.TopUpType.DES -> {
                        descriptionET.setText(account.description)
                        description = account.description
                    }
                    TopUpActivity.TopUpType.PROGRESIFPOSTPAID -> {
                        descriptionET.setText(account.description)
                        description = account.description
                    }
                    else -> {}
                }
                closeSpinner()
                // product!! requires an order type to be chosen before an account can be picked.
                if(!product!!.contains("Charities"))  updateViews()
            }

            override fun onNothingPicked() {
                // do nothing
            }
        }
    }

    fun getSoCharitySpinnerAdapterCallback(): GetSoCharitySpinnerCallback {
        return object : GetSoCharitySpinnerCallback {
            /**
             * Storing the name is what canProceedCharity looks for. The steps that follow prepare
             * the remaining values for a charity save.
             */
            override fun onSomethingPicked(getsocharitylist: GetSoCharitylist) {
                getcharityname = getsocharitylist.name
                spinnerTV.text = getcharityname

                // Setting desc and index to "" meets the !! in the charity branch of
                // saveStandingOrder, which sends both.
                desc =""
                // Assigning amount and daySet to themselves reruns their setters on the current
                // values.
                amount  = amount
                daySet = daySet
                index = ""

                closeSpinner()
                updateViewsCharity()
            }
            override fun onNothingPicked() {
                // do nothing
            }
        }
    }

    /**
     * Resets the visible fields and, through the setters, stores null for amount and daySet.
     * spinnerTV has no watcher, so clearing it does not touch accountNo.
     */
    private fun invalidateData() {
        meterNumberET.setText("")
        spinnerTV.text = ""
        descriptionET.setText("")
        amountET.setText("")
        this.amount = ""
        daySpinnerHintTV.text = ""
        this.daySet =""

        phoneNumberPowerInstantET.setText("")
    }

    fun getAmounts() {
        // product!! requires a product. On failure nothing changes, so amountViewType keeps its
        // previous value, which is null on the first load.
        Services.repository.getProductAmount(product!!, object : ApiProductsAmountCallback {
            override fun onSuccess(response: Pair<TopUpActivity.AmountType, List<String>>) {
                amountViewType = response.first
                transformAmount(response)
            }

            override fun onFail() {
            }
        })
    }

    /**
     * Switches the amount input by the response type: DROP_DOWN shows a list of fixed amounts,
     * RANGE keeps the free field and records its bounds, and any other type leaves the layout as
     * transformUi set it.
     */
    private fun transformAmount(response: Pair<TopUpActivity.AmountType, List<String>>) {
        when (amountViewType) {
            TopUpActivity.AmountType.DROP_DOWN -> {

                this.amountET.visibility = View.GONE
                this.amountSpinnerLayout.visibility = View.VISIBLE

                val spinnerAdapter = SpinnerWithHintAdapter(response.second)
                spinnerAdapter.callback = object : BankNameSpinnerCallback {
                    // The hint shows the amount with the currency prefix, while the property gets
                    // the bare value, so nothing is left for the setter to strip.
                    override fun onSomethingPicked(amount: String) {
                        amountSpinnerHintTV.text = "$currencyPrefix$amount"
                        this@AddEditStandingOrderActivity.amount = amount
                        amountSpinnerComponent.visibility = View.GONE
                        updateViews()

                    }

                    override fun onNothingPicked() {
                        // do nothing
                    }

                }

                // wire the adapter
                val spinnerRecyclerView = amountSpinnerComponent.findViewById<RecyclerView>(R.id.spinnerRecyclerView)
                spinnerRecyclerView.adapter = spinnerAdapter

                if (actionType == Action.EDIT_ORDER && topUpType == TopUpActivity.TopUpType.EASI) {
                    setAmountSpinnerValue()
                }

            }
            TopUpActivity.AmountType.RANGE -> {
                // Example: ["1", "500"] gives low 1 and high 500 for the hint and for the save
                // check. The list needs at least two entries that parse as Int, or indexing and
                // toInt throw.
                this.productLowRange = response.second[0].toInt()
                this.productHighRange = response.second[1].toInt()
                amountET.hint = String.format(getString(R.string.amount_with_range), this.productLowRange, productHighRange)

            }
            else -> {
                // do nothing
            }
        }
    }

    private fun setAmountSpinnerValue() {
    }

    /**
     * One watcher is created per watched field, and viewId decides which property a change is
     * written to.
     */
    private inner class TextWatcher(val viewId: Int) : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // nothing to do
        }

        /**
         * Each change is written through the matching setter and then the save button is
         * rechecked, using the charity rule when product contains "Charities".
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            when (viewId) {
                meterNumberET.id -> {
                    accountNo = s.toString()
                }
                spinnerTV.id -> {
                    accountNo = s.toString()
                }
                descriptionET.id -> {
                    description = s.toString()
                }
                amountET.id -> {
                    amount = s.toString()
                }
                phoneNumberPowerInstantET.id -> {
                    notifySms = s.toString()

                }
            }
            if(!product!!.contains("Charities"))  updateViews() else updateViewsCharity()
        }

        /**
         * The amount field is reformatted as minor units for DES and PROGRESIFPOSTPAID only. Text
         * already in the form of digits, the locale's decimal separator and exactly 2 digits is
         * left alone, which stops the setText below from reformatting its own output
         * when it re-enters this watcher. With '.' as the separator, typing "1" gives "0.01", a
         * further "5" gives "0.015" and then "0.15", and "12345" gives "123.45".
         */
        override fun afterTextChanged(s: Editable?) {
            val str = s.toString()
            val locale = resources.configuration.locale
            val sym = DecimalFormatSymbols(locale)
            val decimalChar = sym.decimalSeparator
            // The separator sits inside a character class, so with '.' the text "12.50" matches
            // while "12.5" and "1.250" do not.
            val r = "^(\\d+[" + decimalChar + "]\\d{2}){1}$"

            val pattern = Pattern.compile(r)
            if (viewId == amountET.id) {
                if (str != "") {
                    if (!pattern.matcher(s.toString()).matches()) {
                        // Text that starts with the currency prefix is not reformatted.
                        if (!str.startsWith(currencyPrefix)) {
                            if (topUpType == TopUpActivity.TopUpType.DES || topUpType == TopUpActivity.TopUpType.PROGRESIFPOSTPAID) {
                                print("=== str for standing order " + str)
                                // Every character except digits is removed, including the
                                // separator, so "0.015" becomes "0015".
                                val cleanString = s.toString().replace("[^\\d]".toRegex(), "")
                                val sb = StringBuilder(cleanString)
                                // Leading zeros are removed while more than three digits remain,
                                // so "0015" becomes "015", and short input is padded back to three
                                // digits, so "1" becomes "001".
                                while (sb.length > 3 && sb[0] == '0') {
                                    sb.deleteCharAt(0)
                                }
                                while (sb.length < 3) {
                                    sb.insert(0, '0')

                                }
                                // The separator goes in before the last two digits, turning "015"
                                // into "0.15" and "12345" into "123.45".
                                sb.insert(sb.length - 2, decimalChar)
                                amountET.setText(sb.toString())
                                // The cursor is moved to the end so the next typed digit is
                                // appended.
                                amountET.setSelection(amountET.text.length)
                                amount = sb.toString()
                                println("=== amount topup " + amount)
                                print("=== standing amt " + sb.toString())
                            }
                        }

                    }
                }
            }

        }
    }


    /**
     * Opens the phone picker. Only contactsImagePowerInstant maps to a request code; for any other
     * view contactType stays -1 and nothing starts.
     */
    private fun onContactsClicked(view: View) {
        val contactPickerIntent = Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI)
        contactPickerIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        var contactType = -1
        when (view.id) {
            R.id.contactsImagePowerInstant -> contactType = PICK_CONTACT_POWER
        }
        if (contactType != -1) {
            startActivityForResult(contactPickerIntent, contactType)
        }
    }


    /**
     * Handles both contact request codes and the return from AddNewTopUpActivity. onResume runs
     * afterwards and, in the add flow, reloads the products again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PICK_CONTACT_POWER || requestCode == PICK_CONTACT_PROGRESIF_EASI) {
            if (resultCode == Activity.RESULT_OK) {
                var contactData: Uri? = null
                if (data != null) {
                    contactData = data.data
                }
                // loadInBackground runs the contact query directly on the calling thread.
                // contactData!! requires the picker to return a URI with RESULT_OK.
                val c = CursorLoader(this, contactData!!, null, null, null, null).loadInBackground()
                if (c!!.moveToFirst()) {
                    val num = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    // The number is parsed first, so a contact saved as "+673 712 3456" goes into
                    // the field as "7123456".
                    val number = parseNumber(num)

                    if (requestCode == PICK_CONTACT_PROGRESIF_EASI) {
                        val descptn = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                        descriptionET.setText(descptn)

                    } else if (requestCode == PICK_CONTACT_POWER) {
                        // setText runs the SMS field's watcher, which stores the number in
                        // notifySms with 673 prepended.
                        phoneNumberPowerInstantET.setText(number)
                    }
                }
                c.close()
            }
        }
        if (requestCode == ADD_NEW_ACCOUNT) {
            // After a new account is added the products are reloaded, which refetches the list for
            // the current topUpType.
            if (resultCode == Activity.RESULT_OK) {
                showLoadingScreen()
                loadProducts()
            }
        }

    }


    /**
     * Strips the country code: "+673 712 3456" becomes "7123456" and "6737123456" becomes
     * "7123456". Text with neither prefix is returned unchanged. Whitespace is removed only for
     * prefixed numbers.
     */
    private fun parseNumber(phoneNo: String): String {
        var phoneNumber = phoneNo
        if (phoneNo.startsWith("+673")) {
            phoneNumber = trimAllWhiteSpaces(phoneNo)
            // A prefixed number of four characters or fewer after removing whitespace, such as
            // "+673", returns "".
            if (phoneNumber.length > 4) {
                val length = phoneNumber.length
                phoneNumber = phoneNumber.substring(4, length)
                return phoneNumber
            }
        } else if (phoneNo.startsWith("673")) {
            phoneNumber = trimAllWhiteSpaces(phoneNo)
            if (phoneNumber.length > 4) {
                val length = phoneNumber.length
                phoneNumber = phoneNumber.substring(3, length)
                return phoneNumber
            }
        } else {
            return phoneNo
        }

        return ""
    }

    /**
     * this takes care of enabling and disabling the save button
     */
    private fun updateViews() {
        // The button state is recomputed from the properties alone; nothing here reads the views.
        val check = canProceed()
        logData()
        saveButton.isEnabled = check
    }
    private fun updateViewsCharity() {
        // Used for charity orders, which need no account number or description.
        val check = canProceedCharity()
        logData()
        saveButton.isEnabled = check
    }

    private fun canProceed(): Boolean {
        // Because each setter stores null for invalid input, a non-null value here also means a
        // valid one; for example day "32" or a 256-character description keeps the button off.
        // notifySms is optional.
        return (product != null && accountNo != null && description != null && amount != null && daySet != null)
    }
    private fun canProceedCharity(): Boolean {
        // A charity order is ready once a charity, an amount and a day are set.
        return (product != null && getcharityname != null && amount != null && daySet != null)
    }

    private fun logData() {

    }

    private fun saveStandingOrder(view: View) {
        // The button stays disabled after a range error or a failed request until a watched field
        // or a picker calls updateViews or updateViewsCharity again.
        saveButton.isEnabled = false
        logData()


        // The range check applies only when low and high differ. With a range of 1 to 500, an
        // amount of "600", or one that is no number, shows the dialog and nothing is sent.
        // Decimals count, with either separator.
        if (amountViewType == TopUpActivity.AmountType.RANGE && productLowRange != productHighRange) {
            try {
                val amt = amount?.replace(',', '.')?.toDoubleOrNull()
                if (amt == null || productLowRange > amt || productHighRange < amt) {
                    showCustomDialog(getString(R.string.invalid_amount), String.format(
                            getString(R.string.please_enter_valid_denomination, productLowRange, productHighRange)))
                    return
                }
            } catch (e: Exception) {
            }

        }

        // Add sends the full order, while edit sends only the stored order's index with
        // description, amount, day and SMS number, so the account cannot change while editing.
        when (actionType) {
            Action.ADD_NEW_ORDER -> {
                // This branch compares product with "Charities" for exact equality, while the
                // checks elsewhere use contains.
                if(product!! == "Charities"){
                    // For a charity, the charity name takes the account number's place and desc
                    // the description's.
                    Services.repository.addStandingOrderItem(index!!, product!!, getcharityname!!,desc!!, amount!!, daySet!!,
                        object : ApiCallbacks {
                            override fun onSuccess(responseString: String) {
                                // The success dialog's action finishes with RESULT_OK; a failure
                                // shows the server's text and leaves the screen open.
                                showSuccessDialog(
                                    getString(R.string.added_to_standing_order)
                                ) { finishWithResult() }
                            }

                            override fun onFail(responseString: String) {
                                showCustomDialog(caption = responseString)
                            }
                        }, notifySms)
                }else{
                    Services.repository.addStandingOrderItem(index!!, product!!, accountNo!!,description!!, amount!!, daySet!!,
                        object : ApiCallbacks {
                            override fun onSuccess(responseString: String) {
                                showSuccessDialog(
                                    getString(R.string.added_to_standing_order)
                                ) { finishWithResult() }
                            }

                            override fun onFail(responseString: String) {
                                showCustomDialog(caption = responseString)
                            }
                        },notifySms)
                }


            }
            Action.EDIT_ORDER -> {
                if(product!! == "Charities"){
                    // A charity edit sends "" as the description.
                    Services.repository.editStandingOrderItem(passedStandingOrder!!.index,"", amount!!,daySet!!,

                        object : ApiCallbacks {
                            override fun onSuccess(responseString: String) {
                                showSuccessDialog(
                                    getString(R.string.update_standing_order_list)
                                ) { finishWithResult() }
                            }

                            override fun onFail(responseString: String) {
                                showCustomDialog(caption = responseString)
                            }
                        },notifySms)
                }else{
                    Services.repository.editStandingOrderItem(passedStandingOrder!!.index,description!!, amount!!,daySet!!,

                        object : ApiCallbacks {
                            override fun onSuccess(responseString: String) {
                                showSuccessDialog(
                                    getString(R.string.update_standing_order_list)
                                ) { finishWithResult() }
                            }

                            override fun onFail(responseString: String) {
                                showCustomDialog(caption = responseString)
                            }
                        },notifySms)
                }

            }
            else -> {}
        }
    }

    fun finishWithResult() {
        // Reports RESULT_OK to the starting activity and closes the screen.
        setResult(RESULT_OK)
        finish()
    }

    /* days & amount - spinner */

    private fun setUpSpinners() {
        // hide all spinners to start
        daySpinnerComponent.visibility = View.GONE
        amountSpinnerComponent.visibility = View.GONE
        orderTypeSpinnerComponent.visibility = View.GONE

        // All three spinner components start hidden. Their rows toggle them, and each toggle
        // closes the other spinners first.
        dayLayout.setOnClickListener {
            closeOpenDaysSpinner()
        }
        amountLayout.setOnClickListener {
            closeOpenAmountSpinner()
        }

        orderTypeLayout.setOnClickListener {
            closeOpenOrderTypeSpinner()
        }

        // wire the days spinner
        val daysLayoutManager = LinearLayoutManager(this)
        // The days list comes from the days_of_month string array, and its "add new" row is hidden
        // because days are fixed.
        val daysSpinnerList = daySpinnerComponent.findViewById<RecyclerView>(R.id.spinnerRecyclerView)
        daysSpinnerList.layoutManager = daysLayoutManager
        daysSpinnerList.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        // hide "add new" for the days
        val addNewLayout = daySpinnerComponent.findViewById<LinearLayout>(R.id.addNewMeterLayout)
        addNewLayout.visibility = View.GONE

        // load days from the resources
        val arr = resources.getStringArray(R.array.days_of_month).toList()

        val spinnerAdapter = SpinnerWithHintAdapter(arr)
        spinnerAdapter.callback = object : BankNameSpinnerCallback {
            override fun onSomethingPicked(day: String) {
                // The picked day goes through the setter, so only a number from 1 to 31 is kept.
                // product!! requires an order type to be chosen first.
                this@AddEditStandingOrderActivity.daySet = day
                daySpinnerHintTV.text = day
                daySpinnerComponent.visibility = View.GONE
                if(product!!.contains("Charities")){
                    updateViewsCharity()
                }else{
                    updateViews()
                }

            }

            override fun onNothingPicked() {
                // do nothing
            }

        }

        daySpinnerComponent.findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter = spinnerAdapter

        // wire the amounts spinner
        val amountLayoutManager = LinearLayoutManager(this)
        // Only the layout manager is set here; the amount adapter is attached in transformAmount
        // once a DROP_DOWN response arrives.
        val amountSpinnerList = amountSpinnerComponent.findViewById<RecyclerView>(R.id.spinnerRecyclerView)
        amountSpinnerList.layoutManager = amountLayoutManager
        amountSpinnerList.overScrollMode = RecyclerView.OVER_SCROLL_NEVER

        val addNewAmountLayout = amountSpinnerComponent.findViewById<LinearLayout>(R.id.addNewMeterLayout)
        addNewAmountLayout.visibility = View.GONE

        // wire the order type spinner
        val orderTypeLayoutManager = LinearLayoutManager(this)
        // The order-type adapter is attached later, in setUpOrderTypeSpinner, after the products
        // have loaded.
        val orderTypeSpinnerList = orderTypeSpinnerComponent.findViewById<RecyclerView>(R.id.spinnerRecyclerView)
        orderTypeSpinnerList.layoutManager = orderTypeLayoutManager
        orderTypeSpinnerList.overScrollMode = RecyclerView.OVER_SCROLL_NEVER

        val addOrderTypeLayout = orderTypeSpinnerComponent.findViewById<LinearLayout>(R.id.addNewMeterLayout)
        addOrderTypeLayout.visibility = View.GONE


    }

    /**
     * Other spinners always close, but the amount list opens only for EASI and IMAGINEWISHPREPAID;
     * for any other type a tap on the amount row just closes the other spinners.
     */
    private fun closeOpenAmountSpinner() {

        closeAllSpinnersExceptCurrent(amountSpinnerComponent)
        /* toggle the spinner */
        if (topUpType == TopUpActivity.TopUpType.EASI) {

            if (amountSpinnerComponent.visibility == View.VISIBLE) {
                amountSpinnerComponent.visibility = View.GONE
            } else {
                amountSpinnerComponent.visibility = View.VISIBLE
            }
        }
        if (topUpType == TopUpActivity.TopUpType.IMAGINEWISHPREPAID) {

            if (amountSpinnerComponent.visibility == View.VISIBLE) {
                amountSpinnerComponent.visibility = View.GONE
            } else {
                amountSpinnerComponent.visibility = View.VISIBLE
            }
        }
    }
    private fun closeOpenDaysSpinner() {
        // Unlike the amount and order-type lists, the day list opens for every order type and in
        // both flows.
        closeAllSpinnersExceptCurrent(daySpinnerComponent)
        /* toggle the spinner */
        if (daySpinnerComponent.visibility == View.VISIBLE) {
            daySpinnerComponent.visibility = View.GONE
        } else {
            daySpinnerComponent.visibility = View.VISIBLE
        }

    }

    private fun closeOpenOrderTypeSpinner() {
        // The order type can be picked only in the add flow; in the edit flow a tap just closes
        // the other spinners.
        closeAllSpinnersExceptCurrent(orderTypeSpinnerComponent)
        /* toggle the spinner */
        if (actionType == Action.ADD_NEW_ORDER) {
            if (orderTypeSpinnerComponent.visibility == View.VISIBLE) {
                orderTypeSpinnerComponent.visibility = View.GONE
            } else {
                orderTypeSpinnerComponent.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Spinners are compared by view id. Only the amount, day and order-type components are
     * handled; the top-up spinner is closed separately by closeSpinner.
     */
    private fun closeAllSpinnersExceptCurrent(currentSpinner: View) {
        // if currentSpinner not amount, set GONE to amount spinner
        if (currentSpinner.id != amountSpinnerComponent.id) {
            amountSpinnerComponent.visibility = View.GONE
        }
        // if currentSpinner not days, set GONE to days spinner
        if (currentSpinner.id != daySpinnerComponent.id) {
            daySpinnerComponent.visibility = View.GONE
        }
        // if currentSpinner not order type, set GONE to order type spinner
        if (currentSpinner.id != orderTypeSpinnerComponent.id) {
            orderTypeSpinnerComponent.visibility = View.GONE
        }

    }

    /**
     * This runs on every resume, including the return from the contact picker or
     * AddNewTopUpActivity, and reruns the flow setup. The edit flow is set up once from onCreate,
     * so the values from passedStandingOrder do not overwrite a just-picked SMS number.
     */
    override fun onResume() {
        super.onResume()
        if (actionType == Action.EDIT_ORDER) return
        showLoadingScreen()
        loadProducts()
    }

    /**
     * Picks the flow and is passed through the intent as a Serializable extra. The add flow builds
     * the form from the picked order type, and the edit flow fills it from passedStandingOrder and
     * fixes its type and account.
     */
    enum class Action {
        ADD_NEW_ORDER,
        EDIT_ORDER
    }
}

/*
 * Lets the user put one bill payment, prepaid top-up, gift card or charity donation into the cart,
 * using one shared layout that is reshaped for each TopUpType. onCreate reads the type and any
 * favourite prefill from the intent, reshapes the screen in transformUi, and wires the text
 * watchers and the day picker. onResume then shows the loading screen and fetches products, and a
 * successful fetch leads to setUpSpinnerContent, which fixes productName and asks the repository
 * for accounts, denominations or charities. getAmounts and transformAmount switch the amount input
 * between a fixed list and a typed value checked against a range. Edits and picks write the shared
 * fields phoneNumber, amount, description, recswitch and daySet and then call updateViews, which
 * enables the add-to-cart button only when those fields allow it; addToCart checks the range,
 * sends the fields to the repository and closes with RESULT_OK after the success dialog.
 */
package com.pelnovo.mybillpayment.ui.topup

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiProductsAmountCallback
import com.pelnovo.mybillpayment.data.repository.ApiProductsCallback
import com.pelnovo.mybillpayment.model.Account
import com.pelnovo.mybillpayment.model.Charitylist
import com.pelnovo.mybillpayment.ui.standingorder.AddEditStandingOrderActivity
import com.pelnovo.mybillpayment.ui.standingorder.recycler.SpinnerWithHintAdapter
import com.pelnovo.mybillpayment.ui.topup.recycler.AccountSpinnerCallback
import com.pelnovo.mybillpayment.ui.topup.recycler.BankNameSpinnerCallback
import com.pelnovo.mybillpayment.ui.topup.recycler.CharitySpinnerCallback
import com.pelnovo.mybillpayment.ui.topup.recycler.TopUpSpinnerAdapter
import com.pelnovo.mybillpayment.ui.topup.recycler.TopUpSpinnerCharityAdapter
import com.pelnovo.mybillpayment.util.kotlin.extensions.dpToPx
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.showSuccessDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup

import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

/**
 * Registers itself with Session in onCreate and removes itself in onDestroy, so
 * onSessionInvalidated can only reach a live screen. It also listens for editor actions on the
 * amount field.
 */
class TopUpActivity : AppCompatActivity(), Session.SessionListener,
    TextView.OnEditorActionListener {
    /**
     * EXTRA_TOP_UP_TYPE carries a serializable TopUpType. It is read in onCreate and passed on to
     * SavedTopUpActivity and AddNewTopUpActivity. EXTRA_PRODUCT_NAME passes the resolved
     * productName to SavedTopUpActivity.
     */
    companion object{
        const val EXTRA_TOP_UP_TYPE = "TOP_UP_TYPE"
        const val EXTRA_PRODUCT_NAME = "PRODUCT_NAME"
        const val TOPUP_OPERATION_REQUEST_CODE = 345
    }
    /**
     * Set once in onCreate. It drives transformUi, the menu choice, the productName mapping, the
     * spinner loader and the amount formatting in TextWatcher.
     */
    var topUpType: TopUpType? = null
    /**
     * Typed for the product list adapter. onCreate builds its day adapter in a local val of the
     * same name, so this field is not touched there.
     */
    var spinnerAdapter: TopUpSpinnerAdapter? = null
    var spinnerCharityAdapter:  TopUpSpinnerCharityAdapter? = null

    /**
     * The picked number or account sent to addItemToCart. It stays null until something sets it,
     * and canProceed treats null as not ready. CHARITY sets it to "" in transformUi, and
     * PROGRESIFZOOM sets it to "BND " plus the chosen amount.
     */
    var phoneNumber: String? = null
    /**
     * Filled from amountET or giftAmountET in onTextChanged, or from the selected item of a
     * DROP_DOWN spinner. For DES and PROGRESIFPOSTPAID, afterTextChanged rewrites it into
     * two-decimal form.
     */
    var amount: String? = null
    /**
     * Comes from whichever description field was edited last. For a favourite it is seeded from
     * getfavdesc in updateViews, and it is sent as "" when null.
     */
    var description: String? = null
    val LOG_TAG = TopUpActivity::class.java.simpleName
    /**
     * Holds the last result computed by updateViews and mirrors the button's enabled state. Inside
     * updateViews, the call canProceed() means the private function of the same name, not this
     * field.
     */
    var canProceed: Boolean = false
    /**
     * Stays null until a getAmounts call succeeds. Because canProceed checks only for DROP_DOWN,
     * null is treated like RANGE and an amount is required.
     */
    var amountViewType: AmountType? = null
    /**
     * Both bounds are 0 until a RANGE response arrives. Equal bounds make addToCart skip the range
     * check.
     */
    var productLowRange: Int = 0
    var productHighRange: Int = 0
    var getintentproduct: String? = null
    /**
     * These four values and flag are read from the intent only when flag is "fromfavourite".
     * transformUi and updateViews use them to prefill the target and description.
     */
    var getfavname: String? = null
    var getfavnumber: String? = null
    var getfavdesc: String? = null
    var getfavrecswitch: String? = null
    var isClicked: Boolean = false
    /**
     * The value "fromfavourite" switches on the favourite prefill in transformUi and the seeding
     * branch in updateViews.
     */
    var flag: String? = null
    /**
     * Sent with !! to addItemToCart. Every transformUi branch except CHARITY sets it to "". For
     * CHARITY it stays null until a charity is picked, and updateViews' charity rule tests for
     * that.
     */
    var recswitch: String? = null
    /**
     * The initializer writes the backing field directly, so the field is null until the first
     * assignment. After that the setter never stores null: a whole number from 1 to 31 is kept and
     * anything else becomes "". For example, "15" stores "15", while "0", "32", "abc" and null
     * store "". transformUi assigns it for every TopUpType, so the daySet!! in addToCart sees a
     * string.
     */
    var daySet: String? = null
        set(value) {
            val day = value?.trim() // Trim leading and trailing spaces
            if (!day.isNullOrEmpty()) {
                try {
                    // Long.parseLong throws on text that is not a whole number. The empty catch
                    // sends such values to the "" fallback below, just like numbers outside 1..31.
                    if (java.lang.Long.parseLong(value) in 1..31) {
                        field = day
                        return
                    }
                } catch (e: Exception) {
                }
            }
            field = ""
        }
    /**
     * Stays "" until setUpSpinnerContent resolves it. It is the key for getAccountList,
     * getGiftCardDenomination, getProductAmount and addItemToCart, and transformAmount compares it
     * against "Progresif ZOOM!".
     */
    var productName: String = ""

    var charitylist: List<Charitylist>? = null

    /**
     * Called through Session.SessionListener once this activity has registered in onCreate.
     */
    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    var accounts: List<Account>? = null
    var defaultRecurringDonation: Boolean = false

    /**
     * Each value picks a layout branch in transformUi, a menu in onCreateOptionsMenu, a product
     * name and a spinner loader in setUpSpinnerContent. Enums are Serializable, so the value can
     * travel as an intent extra.
     */
    enum class TopUpType {
        ELECTRIC,
        PROGRESIF,
        PROGRESIFZOOM,
        PROGRESIFPOSTPAID,
        EASI,
        ITUNES,
        GOOGLE,
        BLIZZARD,
        MINECRAFT,
        KARMAKOIN,
        CRUNCHYROLL,
        ROBLOX,
        PLAYSTATION,
        NINTENDO,
        XBOX,
        WOW,
        CHARITY,
        IMAGINEWIFIPREPAID,
        IMAGINEWISHPREPAID,
        DES
    }

    /**
     * For DROP_DOWN the paired list holds the selectable amounts. For RANGE it holds the low bound
     * at index 0 and the high bound at index 1, both parsed as Int.
     */
    enum class AmountType {
        DROP_DOWN,
        RANGE
    }

    /**
     * Pairs with addListener in onCreate, so Session keeps no reference to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        Session.instance.removeListener(this)
    }

    /**
     * Order matters here. The favourite extras must be read before transformUi, because
     * transformUi copies them into the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.fragment_top_up)
        toolbarSetup()

        Session.instance.addListener(this)
        // The launching intent must carry EXTRA_TOP_UP_TYPE. The non-null cast fails on a missing
        // extra.
        topUpType = intent?.extras?.getSerializable(EXTRA_TOP_UP_TYPE) as TopUpType

        flag = intent.getStringExtra("flag")
        if (flag == "fromfavourite") {
            getfavname = intent.getStringExtra("getfavname")
            getfavnumber = intent.getStringExtra("getfavnumber")
            getfavdesc = intent.getStringExtra("getfavdesc")
            getfavrecswitch = intent.getStringExtra("getfavrecswitch")
        }
        println("=== getfalg fav: ${flag}")
        // transformUi runs before the watchers are attached, so its favourite setText calls do not
        // reach TextWatcher. description is therefore filled later by the favourite branch of
        // updateViews.
        transformUi()
        // Each watcher is keyed by its own view id, and the inner TextWatcher branches on that id
        // to decide which field to write.
        findViewById<EditText>(R.id.amountET).addTextChangedListener(TextWatcher(findViewById<EditText>(R.id.amountET).id))
        findViewById<EditText>(R.id.giftAmountET).addTextChangedListener(TextWatcher(findViewById<EditText>(R.id.giftAmountET).id))
        findViewById<EditText>(R.id.topUpDescriptionET).addTextChangedListener(TextWatcher(findViewById<EditText>(R.id.topUpDescriptionET).id))
        findViewById<EditText>(R.id.topUpDescriptionPZET).addTextChangedListener(TextWatcher(findViewById<EditText>(R.id.topUpDescriptionPZET).id))

        // A tap on the background dismisses the product spinner if it is open.
        findViewById<ConstraintLayout>(R.id.fragmentTopUpLayout).setOnClickListener {
            closeSpinner()
        }

        findViewById<ImageView>(R.id.clearAmountIcon).setOnClickListener {
            findViewById<EditText>(R.id.amountET).setText("")
        }

        // The button is disabled at once to block a second submit while the request runs. It is
        // enabled again only when updateViews runs after a later edit or pick.
        findViewById<Button>(R.id.addToCartButton).setOnClickListener {
            it.isEnabled = false
            addToCart()
        }

        // Toggles the day-of-month picker used for recurring charity donations.
        findViewById<LinearLayout>(R.id.dayLayout).setOnClickListener {
            closeOpenDaysSpinner()
        }

        // Lets the keyboard action on the amount field reach onEditorAction.
        findViewById<EditText>(R.id.amountET).setOnEditorActionListener(this)

        // The list is looked up inside daySpinnerComponent, so this targets the day list. The
        // product list is reached directly by id in setUpSpinnerContent.
        findViewById<View>(R.id.daySpinnerComponent).findViewById<RecyclerView>(R.id.spinnerRecyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<View>(R.id.daySpinnerComponent).findViewById<RecyclerView>(R.id.spinnerRecyclerView).overScrollMode = View.OVER_SCROLL_NEVER
        // The day picker reuses the spinner component, whose add-new row has no meaning for days.
        findViewById<View>(R.id.daySpinnerComponent).findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility =
            View.GONE

        // The day list comes from a string array resource. Picks arrive through
        // BankNameSpinnerCallback, whose bankName parameter carries the chosen day. Because of the
        // daySet setter, only entries from 1 to 31 are stored as the day.
        val daysOfMonth = resources.getStringArray(R.array.days_of_month).toList()
        val spinnerAdapter = SpinnerWithHintAdapter(daysOfMonth).apply {
            callback = object : BankNameSpinnerCallback {
                override fun onSomethingPicked(bankName: String) {
                    // The label shows the picked text, while daySet keeps the validated value.
                    // updateViews then refreshes the button.
                    daySet = bankName
                    findViewById<TextView>(R.id.daySpinnerHintTV).text = bankName
                    findViewById<View>(R.id.daySpinnerComponent).visibility = View.GONE
                    updateViews()
                }

                override fun onNothingPicked() {
                }
            }
        }

        findViewById<View>(R.id.daySpinnerComponent)
            .findViewById<RecyclerView>(R.id.spinnerRecyclerView)
            .adapter = spinnerAdapter
    }

    /**
     * Products are reloaded every time the screen returns to the foreground, so entries added or
     * edited on other screens appear. isClicked is reset so the saved top-up action works again.
     */
    override fun onResume() {
        super.onResume()
        isClicked = false
        showLoadingScreen()
        getProducts()
    }

    /**
     * Home finishes the screen. The saved top-up action opens SavedTopUpActivity with the type and
     * productName.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                // user clicked the back button
                finish()
                true
            }
            R.id.action_show_saved_top_up -> {
                // The flag guards against a second tap before SavedTopUpActivity covers this
                // screen; onResume clears it, so the action works again on return.
                if (isClicked) {
                    isClicked = false
                    super.onOptionsItemSelected(item)
                } else {
                    isClicked = true
                    val intent = Intent(this, SavedTopUpActivity::class.java)
                    intent.putExtra(EXTRA_TOP_UP_TYPE, topUpType)
                    intent.putExtra(EXTRA_PRODUCT_NAME, productName)
                    startActivity(intent)
                    closeSpinner()
                    true
                }
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    /**
     * The listed types inflate an empty placeholder menu. ELECTRIC, PROGRESIF, PROGRESIFPOSTPAID,
     * EASI, IMAGINEWISHPREPAID, DES and a null type inflate topup_menu instead.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var menuResource = R.menu.topup_menu

        when (topUpType) {
            TopUpType.ITUNES,
            TopUpType.GOOGLE,
            TopUpType.BLIZZARD,
            TopUpType.MINECRAFT,
            TopUpType.KARMAKOIN,
            TopUpType.CRUNCHYROLL,
            TopUpType.ROBLOX,
            TopUpType.PLAYSTATION,
            TopUpType.NINTENDO,
            TopUpType.XBOX,
            TopUpType.WOW,
            TopUpType.IMAGINEWIFIPREPAID,
            TopUpType.PROGRESIFZOOM,
            TopUpType.CHARITY -> menuResource = R.menu.empty_placeholder_navigation

            else -> {
            }
        }
        // This runs after onCreate has set topUpType, so the choice above sees the real type.
        menuInflater.inflate(menuResource, menu)
        return true
    }

    /**
     * Every back press first wipes all default SharedPreferences, using a synchronous commit. Then
     * an open product spinner is closed instead of leaving the screen, and while the loading
     * screen is showing, back does nothing further.
     */
    override fun onBackPressed() {
        val prefs= PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = prefs.edit()
        editor.clear()
        editor.commit()
        if (findViewById<View>(R.id.topUpSpinnerComponent).visibility == View.VISIBLE)
            findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.GONE
        else if (!isLoadingScreenDisplayed()) {
            super.onBackPressed()
        }
    }
    /**
     * Wraps a String in an Editable through the default Editable factory. As a member extension,
     * it can only be called within this activity.
     */
    fun  String.toEditable(): Editable =  Editable.Factory.getInstance().newEditable(this)

    /**
     * Reshapes the single shared layout for topUpType. Phone and account types (PROGRESIF, EASI,
     * PROGRESIFPOSTPAID, DES, IMAGINEWISHPREPAID) lock the description field and gray its text.
     * Gift-card types show giftAmountLayout in place of amountLayout and hide the add-new row.
     * PROGRESIFZOOM drops the product spinner. All twenty values have a branch, so only a null
     * type reaches else.
     */
    private fun transformUi() {
        when (topUpType) {
            TopUpType.PROGRESIF -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text =
                    getString(R.string.prepaid_progresif_top_up)
                // The description field is disabled and grayed here, so it is shown read-only
                // rather than typed by the user.
                findViewById<EditText>(R.id.topUpDescriptionET).isEnabled = false
                findViewById<EditText>(R.id.topUpDescriptionET).setCursorVisible(false)
                findViewById<EditText>(R.id.topUpDescriptionET).setTextColor(
                    ContextCompat.getColor(this, R.color.colorGrayTextc4c4c4)
                )
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.phonegreyicon)
                findViewById<EditText>(R.id.amountET).visibility = View.VISIBLE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.choose_phone_number)
                findViewById<TextView>(R.id.addNewProductTV).text = getString(R.string.add_new_number)
                recswitch = ""
                daySet = ""

                // The favourite number is shown in the spinner label only. phoneNumber itself is
                // seeded later in updateViews.
                if(flag=="fromfavourite"){
                    findViewById<TextView>(R.id.spinnerTV).text = getfavnumber
                    findViewById<EditText>(R.id.topUpDescriptionET).setText(getfavdesc)
                }

            }
            // With no product spinner, PROGRESIFZOOM takes its target from transformAmount, where
            // the chosen amount becomes phoneNumber. Its description comes from
            // topUpDescriptionPZET.
            TopUpType.PROGRESIFZOOM -> {
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.topUpDescriptionLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.topUpDescriptionPZLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.topUpTitle).text =
                    getString(R.string.prepaid_progresif_zoom)
                findViewById<LinearLayout>(R.id.topUpSpinnerLayout).visibility = View.GONE
                recswitch = ""
                daySet = ""
            }
            TopUpType.EASI -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text = getString(R.string.prepaid_easi_top_up)
                findViewById<EditText>(R.id.topUpDescriptionET).isEnabled = false
                findViewById<EditText>(R.id.topUpDescriptionET).setCursorVisible(false)
                findViewById<EditText>(R.id.topUpDescriptionET).setTextColor(
                    ContextCompat.getColor(this, R.color.colorGrayTextc4c4c4)
                )
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.phonegreyicon)
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.choose_phone_number)
                findViewById<TextView>(R.id.addNewProductTV).text = getString(R.string.add_new_number)
                recswitch = ""
                daySet = ""
                if(flag=="fromfavourite"){
                    findViewById<TextView>(R.id.spinnerTV).text = getfavnumber
                    findViewById<EditText>(R.id.topUpDescriptionET).setText(getfavdesc)
                }
            }
            TopUpType.PROGRESIFPOSTPAID -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text =
                    getString(R.string.prepaid_progresif_postpaid)
                findViewById<EditText>(R.id.topUpDescriptionET).isEnabled = false
                findViewById<EditText>(R.id.topUpDescriptionET).setCursorVisible(false)
                findViewById<EditText>(R.id.topUpDescriptionET).setTextColor(
                    ContextCompat.getColor(this, R.color.colorGrayTextc4c4c4)
                )
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.accicon)
                findViewById<EditText>(R.id.amountET).visibility = View.VISIBLE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.choose_account)
                findViewById<TextView>(R.id.addNewProductTV).text =  getString(R.string.account)
                recswitch = ""
                daySet = ""
                if(flag=="fromfavourite"){
                    findViewById<TextView>(R.id.spinnerTV).text = getfavnumber
                    findViewById<EditText>(R.id.topUpDescriptionET).setText(getfavdesc)
                }
            }
            TopUpType.DES -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text =
                    getString(R.string.biller_des_postpaid)
                findViewById<EditText>(R.id.topUpDescriptionET).isEnabled = false
                findViewById<EditText>(R.id.topUpDescriptionET).setCursorVisible(false)
                findViewById<EditText>(R.id.topUpDescriptionET).setTextColor(
                    ContextCompat.getColor(this, R.color.colorGrayTextc4c4c4)
                )
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.accicon)
                findViewById<EditText>(R.id.amountET).visibility = View.VISIBLE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.choose_account)
                findViewById<TextView>(R.id.addNewProductTV).text =  getString(R.string.account)
                recswitch = ""
                daySet = ""
                if(flag=="fromfavourite"){
                    findViewById<TextView>(R.id.spinnerTV).text = getfavnumber
                    findViewById<EditText>(R.id.topUpDescriptionET).setText(getfavdesc)
                }
            }
            // ELECTRIC keeps the layout's default title, icon and hints, and changes only
            // visibility and the shared fields.
            TopUpType.ELECTRIC -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<EditText>(R.id.amountET).visibility = View.VISIBLE
                recswitch = ""
                daySet = ""
                if(flag=="fromfavourite"){
                    findViewById<TextView>(R.id.spinnerTV).text = getfavnumber
                    findViewById<EditText>(R.id.topUpDescriptionET).setText(getfavdesc)
                }

            }
            // The amount for gift cards is typed into giftAmountET. The add-new row is hidden
            // because the list holds denominations rather than user entries.
            TopUpType.ITUNES -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text =
                    getString(R.string.itunes_gift_ncard_us_top_up)
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.topup_dollar_icon_new)
                findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.giftAmountLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.amountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.select_denomination)
                recswitch = ""
                daySet = ""
            }
            TopUpType.GOOGLE -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text =
                    getString(R.string.google_play_ncard_us_top_up)
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.topup_dollar_icon_new)

                findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.giftAmountLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.amountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.select_denomination)
                recswitch = ""
                daySet = ""
            }
            TopUpType.BLIZZARD -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text = getString(R.string.blizzard_topup)
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.topup_dollar_icon_new)

                findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.giftAmountLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.amountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.select_denomination)

                recswitch = ""
                daySet = ""
            }
            TopUpType.MINECRAFT -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text = getString(R.string.minecraft_topup)
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.topup_dollar_icon_new)

                findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.giftAmountLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.amountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.select_denomination)
                recswitch = ""
                daySet = ""
            }
            TopUpType.KARMAKOIN -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text = getString(R.string.karma_koin_topup)
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.topup_dollar_icon_new)

                findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.giftAmountLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.amountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.select_denomination)
                recswitch = ""
                daySet = ""
            }
            TopUpType.CRUNCHYROLL -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text = getString(R.string.crunchyroll_topup)
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.topup_dollar_icon_new)

                findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.giftAmountLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.amountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.select_denomination)
                recswitch = ""
                daySet = ""
            }
            TopUpType.ROBLOX -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text = getString(R.string.roblox_topup)
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.topup_dollar_icon_new)

                findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.giftAmountLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.amountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.select_denomination)
                recswitch = ""
                daySet = ""
            }
            TopUpType.PLAYSTATION -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text = getString(R.string.playstation_topup)
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.topup_dollar_icon_new)

                findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.giftAmountLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.amountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.select_denomination)
                recswitch = ""
                daySet = ""
            }
            TopUpType.NINTENDO -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text = getString(R.string.nintendo_topup)
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.topup_dollar_icon_new)

                findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.giftAmountLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.amountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.select_denomination)
                recswitch = ""
                daySet = ""
            }
            TopUpType.XBOX -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text = getString(R.string.xbox_topup)
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.topup_dollar_icon_new)

                findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.giftAmountLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.amountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.select_denomination)
                recswitch = ""
                daySet = ""
            }
            TopUpType.WOW -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text = getString(R.string.wow_topup)
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.topup_dollar_icon_new)

                findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.giftAmountLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.amountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.select_denomination)
                recswitch = ""
                daySet = ""
            }
            // CHARITY is the only type that shows recurringDonationLayout and hides the
            // description layout. It is also the only one that leaves recswitch null, so a charity
            // must be picked before the button can enable.
            TopUpType.CHARITY -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text =
                    getString(R.string.charity_organisation_top_up)
                findViewById<LinearLayout>(R.id.topUpDescriptionLayout).visibility = View.GONE
                findViewById<EditText>(R.id.amountET).hint =
                    getString(R.string.amount_to_donate)
                findViewById<EditText>(R.id.amountET).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility = View.GONE
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.topup_charity_icon_new)
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.donate_to)
                // DAY_OF_MONTH is always between 1 and 31, so the setter keeps it. For example, on
                // the 9th, daySet and the label both become "9".
                val dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                println("=== day: $dayOfMonth")
                daySet = dayOfMonth.toString()
                findViewById<TextView>(R.id.daySpinnerHintTV).text = daySet
                // An empty phoneNumber lets phoneNumber!! in addToCart pass; the charity branch of
                // updateViews waits for a picked charity (recswitch) and an amount.
                phoneNumber = ""
                if(flag=="fromfavourite"){
                    findViewById<TextView>(R.id.spinnerTV).text = getfavnumber
                    findViewById<EditText>(R.id.topUpDescriptionET).setText(getfavdesc)
                }

            }
            // Uses the gift-card layout like ITUNES, but unlike the other gift cards it applies
            // the favourite prefill.
            TopUpType.IMAGINEWIFIPREPAID -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text = getString(R.string.imagine_wifi_prepaid)
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.topup_dollar_icon_new)

                findViewById<LinearLayout>(R.id.addNewMeterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.giftAmountLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.amountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.select_denomination)
                recswitch = ""
                daySet = ""
                if(flag=="fromfavourite"){
                    findViewById<TextView>(R.id.spinnerTV).text = getfavnumber
                    findViewById<EditText>(R.id.topUpDescriptionET).setText(getfavdesc)
                }
            }
            // Uses the phone-number layout, but setUpSpinnerContent loads it like ELECTRIC through
            // setUpNonGiftCardSpinner.
            TopUpType.IMAGINEWISHPREPAID -> {
                findViewById<LinearLayout>(R.id.recurringDonationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                findViewById<TextView>(R.id.topUpTitle).text = getString(R.string.imagine_mobile_prepaid)
                findViewById<EditText>(R.id.topUpDescriptionET).isEnabled = false
                findViewById<EditText>(R.id.topUpDescriptionET).setCursorVisible(false)
                findViewById<EditText>(R.id.topUpDescriptionET).setTextColor(
                    ContextCompat.getColor(this, R.color.colorGrayTextc4c4c4)
                )
                findViewById<ImageView>(R.id.topUpSpinnerImage).setImageResource(R.drawable.phonegreyicon)
                findViewById<TextView>(R.id.spinnerTV).hint = getString(R.string.choose_phone_number)
                findViewById<TextView>(R.id.addNewProductTV).text = getString(R.string.add_new_number)
                recswitch = ""
                daySet = ""
                if(flag=="fromfavourite"){
                    findViewById<TextView>(R.id.spinnerTV).text = getfavnumber
                    findViewById<EditText>(R.id.topUpDescriptionET).setText(getfavdesc)
                }
            }
            else -> {}
        }
    }

    /**
     * Spinner setup runs only on success. On failure the loading screen is hidden and no accounts,
     * denominations or amounts are requested.
     */
    private fun getProducts() {
        Services.repository.getProducts(object : ApiProductsCallback {
            override fun onSuccess(products: List<String>) {
                hideLoadingScreen()
                setUpSpinnerContent(products)
            }

            override fun onFail() {
               hideLoadingScreen()
            }
        })
    }

    /**
     * The strings here are passed to the repository as product keys. "Progresif ZOOM!" is also
     * matched in transformAmount, so it must change in both places together. A null type yields
     * "".
     */
    private fun setUpSpinnerContent(products: List<String>) {
        productName = when (topUpType) {
            TopUpType.EASI -> "EASI Top-Up"
            TopUpType.PROGRESIF -> "Progresif TopUp"
            TopUpType.PROGRESIFZOOM -> "Progresif ZOOM!"
            TopUpType.PROGRESIFPOSTPAID -> "Progresif Postpaid"
            TopUpType.ELECTRIC -> "POWERInstant"
            TopUpType.ITUNES -> "iTunes Gift Card (US)"
            TopUpType.GOOGLE -> "Google Play Card (US)"
            TopUpType.BLIZZARD -> "Blizzard"
            TopUpType.MINECRAFT -> "Minecraft"
            TopUpType.KARMAKOIN -> "Karma Koin"
            TopUpType.CRUNCHYROLL -> "Crunchyroll"
            TopUpType.ROBLOX -> "Roblox"
            TopUpType.PLAYSTATION -> "Playstation"
            TopUpType.NINTENDO -> "Nintendo"
            TopUpType.XBOX -> "Xbox"
            TopUpType.WOW -> "World of Warcraft"
            TopUpType.CHARITY -> "Charities"
            TopUpType.IMAGINEWIFIPREPAID -> "imagine WiFi Prepaid"
            TopUpType.IMAGINEWISHPREPAID -> "imagine Wish Prepaid"
            TopUpType.DES -> "DES Postpaid"
            else -> ""
        }

        println("=== topup productname ${productName}")

        // Configures the product list's RecyclerView. The day list inside daySpinnerComponent was
        // set up separately in onCreate.
        findViewById<RecyclerView>(R.id.spinnerRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.spinnerRecyclerView).overScrollMode = View.OVER_SCROLL_NEVER
        // Request code ADD_NEW_ACCOUNT is matched in onActivityResult, which reloads the products
        // when the new entry returns RESULT_OK.
        findViewById<LinearLayout>(R.id.addNewMeterLayout).setOnClickListener {
            val intent = Intent(this, AddNewTopUpActivity::class.java)
            // topUpType is non-null once onCreate has run, so !! holds when the row is tapped.
            intent.putExtra(EXTRA_TOP_UP_TYPE, topUpType!!)
            closeSpinner()
            startActivityForResult(intent, AddEditStandingOrderActivity.ADD_NEW_ACCOUNT)
        }
        // A TopUpType not listed here loads no spinner at all.
        when(topUpType) {
            TopUpType.IMAGINEWIFIPREPAID  -> setUpGiftCardSpinner()
            TopUpType.IMAGINEWISHPREPAID,
            TopUpType.ELECTRIC -> setUpNonGiftCardSpinner()
            TopUpType.ITUNES, TopUpType.GOOGLE -> setUpGiftCardSpinner()
            TopUpType.PROGRESIF, TopUpType.PROGRESIFZOOM, TopUpType.EASI, TopUpType.PROGRESIFPOSTPAID, TopUpType.DES -> setUpNonGiftCardSpinner()
            TopUpType.CHARITY -> setUpCharitySpinner()
            TopUpType.BLIZZARD -> setUpGiftCardSpinner()
            TopUpType.MINECRAFT -> setUpGiftCardSpinner()
            TopUpType.KARMAKOIN -> setUpGiftCardSpinner()
            TopUpType.CRUNCHYROLL -> setUpGiftCardSpinner()
            TopUpType.ROBLOX -> setUpGiftCardSpinner()
            TopUpType.PLAYSTATION -> setUpGiftCardSpinner()
            TopUpType.NINTENDO -> setUpGiftCardSpinner()
            TopUpType.XBOX -> setUpGiftCardSpinner()
            TopUpType.WOW -> setUpGiftCardSpinner()
            else -> {}
        }
    }

    /**
     * Loads the user's accounts for productName. Handling of the result is left to
     * NonGiftCardAccountCallback, which receives this activity.
     */
    private fun setUpNonGiftCardSpinner() {
        Services.repository.getAccountList(productName, NonGiftCardAccountCallback(this))
    }

    /**
     * Requests the denominations for productName and hands the result to
     * GiftCardDenominationCallback with this activity.
     */
    private fun setUpGiftCardSpinner() {
        println("=== setUpGiftCardSpinner product: ${productName}")
        Services.repository
            .getGiftCardDenomination(productName, GiftCardDenominationCallback(this))
    }

    /**
     * The charity list takes no product key. Its result goes to CharityListCallback with this
     * activity.
     */
    private fun setUpCharitySpinner() {
        Services.repository.getCharityList(CharityListCallback(this))

    }

    /**
     * Maps each denomination, in order, to an Account with the string as the third argument and ""
     * for the others. For example, ["10", "25"] gives two Accounts, and an empty list gives none.
     */
    fun convertDenominationsToAccounts(denominations: List<String>): List<Account> {
        return denominations.map { Account("", "", it, "")}.toList()
    }

    /**
     * The getter builds a new SpinnerAdapterCallback on every read, so two reads do not return the
     * same object.
     */
    val spinnerAdapterCallback: AccountSpinnerCallback get() = SpinnerAdapterCallback(this)

    val charitySpinnerAdapterCallback: CharitySpinnerCallback get() = CharitySpinnerAdapterCallback(this)

    /**
     * Each row takes 54dp, up to three visible rows. For example, 0 items give 0, 2 give 108dp,
     * and 5 give 162dp, with the rest reached by scrolling. dpToPx converts the chosen dp value to
     * pixels.
     */
    fun adjustSpinnerHeight(size: Int) {
        val spinner = findViewById<RecyclerView>(R.id.spinnerRecyclerView)
        val layoutParams = spinner.layoutParams
        layoutParams.height = dpToPx(when (size) {
            0 -> 0
            1 -> 54
            2 -> 108
            else -> 162
        })
        System.out.print("=== size in topup ${size}")
        spinner.layoutParams = layoutParams
    }


    /**
     * Only an open product spinner is hidden. The day spinner is not affected.
     */
    fun closeSpinner() {
        if (findViewById<View>(R.id.topUpSpinnerComponent).visibility == View.VISIBLE) findViewById<View>(R.id.topUpSpinnerComponent).visibility = View.GONE
    }

    /**
     * transformAmount reshapes the inputs before amountViewType is updated, and neither step calls
     * updateViews, so the button reflects the new type at the next edit or pick. A failure changes
     * nothing.
     */
    fun getAmounts() {
        Services.repository.getProductAmount(productName, object : ApiProductsAmountCallback {
            override fun onSuccess(products: Pair<AmountType, List<String>>) {
                transformAmount(products)
                amountViewType = products.first
            }

            override fun onFail() {

            }
        })
    }

    /**
     * DROP_DOWN with PROGRESIFZOOM shows a tap-to-open selector. Other DROP_DOWN products replace
     * amountET with amountSpinner. Both seed amount from the spinner's current selection, which is
     * the first entry on a new adapter, so a DROP_DOWN product starts with an amount.
     */
    private fun transformAmount(products: Pair<AmountType, List<String>>) {
        when (products.first) {
            AmountType.DROP_DOWN -> {
                if(productName == "Progresif ZOOM!"){
                    // Tapping the selector swaps it for the real spinner and opens its dropdown
                    // straight away.
                    findViewById<LinearLayout>(R.id.lyselectdeno).setOnClickListener {
                        // Show the spinner dropdown when the linear layout is clicked
                        findViewById<LinearLayout>(R.id.lyselectdeno).visibility = View.GONE
                        findViewById<AppCompatSpinner>(R.id.amountpzSpinner).visibility = View.VISIBLE
                        findViewById<AppCompatSpinner>(R.id.amountpzSpinner).performClick()
                    }

                    val adapter =
                        ArrayAdapter(this, R.layout.item_amount_spinner, products.second)
                    findViewById<AppCompatSpinner>(R.id.amountpzSpinner).adapter = adapter
                    findViewById<AppCompatSpinner>(R.id.amountpzSpinner).onItemSelectedListener =
                        object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                parent: AdapterView<*>?,
                                view: View?,
                                position: Int,
                                id: Long
                            ) {
                                amount =
                                    findViewById<AppCompatSpinner>(R.id.amountpzSpinner).selectedItem.toString()
                                // For this product the chosen amount also serves as the target
                                // sent to the cart. For example, picking "10" gives phoneNumber
                                // "BND 10".
                                phoneNumber = "BND "+amount
                                updateViews()
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) {}
                        }
                    amount =
                        findViewById<AppCompatSpinner>(R.id.amountpzSpinner).selectedItem.toString()
                } else {
                    findViewById<EditText>(R.id.amountET).visibility = View.GONE
                    findViewById<AppCompatSpinner>(R.id.amountSpinner).visibility = View.VISIBLE
                    val adapter =
                        ArrayAdapter(this, R.layout.item_amount_spinner, products.second)
                    findViewById<AppCompatSpinner>(R.id.amountSpinner).adapter = adapter
                    findViewById<AppCompatSpinner>(R.id.amountSpinner).onItemSelectedListener =
                        object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                parent: AdapterView<*>?,
                                view: View?,
                                position: Int,
                                id: Long
                            ) {
                                amount =
                                    findViewById<AppCompatSpinner>(R.id.amountSpinner).selectedItem.toString()
                                updateViews()
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) {}
                        }
                    amount =
                        findViewById<AppCompatSpinner>(R.id.amountSpinner).selectedItem.toString()
                }
            }
            // The bounds are parsed from strings, so a response of ["5", "100"] gives 5 and 100,
            // and the hint shows both.
            AmountType.RANGE -> {
                productLowRange = products.second[0].toInt()
                productHighRange = products.second[1].toInt()
                findViewById<EditText>(R.id.amountET).hint = String.format(getString(R.string.amount_with_range), productLowRange, productHighRange)
            }
        }
    }

    /**
     * The favourite branch seeds phoneNumber and description from the intent only while
     * phoneNumber is still null, so a real pick made earlier takes precedence. Both branches then
     * use the same rule, and the button's enabled state always equals the result.
     */
    fun updateViews() {
        println("=== updateviews flag: ${flag}")
        if(flag == "fromfavourite"){
            if(phoneNumber ==null){
                phoneNumber = getfavnumber
                description = getfavdesc
            }
            println("=== topuptype updateViews: ${topUpType}")
            println("=== amount updateview: ${amount}")
            println("=== phonenumber updateviewa:${phoneNumber}")
            // Charity needs a picked charity and a non-empty amount; other types use canProceed.
            if (topUpType == TopUpType.CHARITY){
                // For example, with a charity picked and amount "20" the result is true. Amount ""
                // or no pick gives false.
                canProceed = recswitch != null && amount != null && amount != ""
            }else{
                canProceed = canProceed()
            }

        }else{
            if (topUpType == TopUpType.CHARITY){
                canProceed = recswitch != null && amount != null && amount != ""
            }else{
                canProceed = canProceed()
            }
        }

        findViewById<Button>(R.id.addToCartButton).isEnabled = canProceed
        logInfo()
    }

    private fun logInfo() {
    }

    /**
     * phoneNumber must be non-null, and amount is required unless DROP_DOWN preselects one (RANGE,
     * and gift cards, whose price arrives later). For example, RANGE with a phoneNumber and amount
     * "" returns false.
     */
    private fun canProceed(): Boolean {
        var append = phoneNumber != null
        append = if (AmountType.DROP_DOWN != amountViewType) append && (amount != null && amount != "") else append
        return append
    }

    /**
     * Only ADD_NEW_ACCOUNT with RESULT_OK reloads the products behind the loading screen. Other
     * results leave the list as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AddEditStandingOrderActivity.ADD_NEW_ACCOUNT && resultCode == RESULT_OK) {
            showLoadingScreen()
            getProducts()
        }
    }

    private fun addToCart() {
        // The bounds check is skipped when both bounds are equal. A value outside them, e.g. 3
        // with 5..100, or one that is no number shows a dialog and sends nothing. Decimals count,
        // with either separator, so 12.34 is checked as 12.34.
        if (amountViewType == AmountType.RANGE && productLowRange != productHighRange)
            try {
                val amount_value = amount?.replace(',', '.')?.toDoubleOrNull()
                // A comma is read as a decimal point, so with a range of 5 to 100, "7,5" becomes
                // 7.5 and passes.
                if (amount_value == null || productLowRange > amount_value || productHighRange < amount_value) {
                    val message = String.format(getString(R.string.please_enter_valid_denomination, productLowRange, productHighRange))
                    showCustomDialog(getString(R.string.invalid_amount), message)
                    return
                }
            } catch (e: Exception) {}

        // Each !! value has to be set by now. The enabled button ensures phoneNumber, amount comes
        // from a typed value or a preselected DROP_DOWN entry, recswitch is "" or a picked
        // charity, and daySet was assigned by transformUi. A null description is sent as "".
        Services.repository.addItemToCart(productName, phoneNumber!!, description ?: "", amount!!, recswitch!!, daySet!!, object : ApiCallbacks {
            override fun onSuccess(responseString: String) {
                val message = getString(R.string.added_to_my_cart)
                // The screen closes only after the success dialog calls back. On failure the
                // server text is shown, and the button stays disabled until updateViews runs
                // again.
                this@TopUpActivity.showSuccessDialog(message) { finishWithResult() }
            }

            override fun onFail(responseString: String) {
                this@TopUpActivity.showCustomDialog(caption = responseString)
                println("=== fail topup ${responseString}")
            }
        })
    }

    /**
     * Reports RESULT_OK to the screen that started this activity, then closes.
     */
    fun finishWithResult() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Always returns false, so the editor's default handling of the action still applies.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            findViewById<Button>(R.id.addToCartButton).isEnabled
        }
        return false
    }

    /**
     * This inner class has the same simple name as android.text.TextWatcher, so it is named by its
     * full package in the supertype. One instance is made per field, and viewId picks the branch.
     * onTextChanged stores the raw text and refreshes the button. afterTextChanged then reformats
     * DES and PROGRESIFPOSTPAID amounts into two-decimal form.
     */
    private inner class TextWatcher(val viewId : Int) : android.text.TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            val str: String = s.toString()
            // The decimal separator follows the device locale, so the pattern and the inserted
            // separator agree with the keyboard's convention.
            var locale: Locale = resources.configuration.locale
            var decimalSeparator = DecimalFormatSymbols(locale).decimalSeparator;
            // Matches an amount already in cents form: digits, the locale's decimal separator,
            // then exactly two digits, e.g. "12.34" with a '.' separator. Matching text is left
            // alone and only refreshes the button state.
            val pattern: Pattern = Pattern.compile("^(\\d+[" + decimalSeparator + "]\\d{2}){1}$")
            // Reformatting happens only for amountET with non-empty text that is not yet in
            // two-decimal form, and only for DES or PROGRESIFPOSTPAID. Every other case just
            // refreshes the button.
            if (viewId == findViewById<EditText>(R.id.amountET)
                    .id && str != "" && !str.matches(pattern.toRegex()) && (topUpType == TopUpType.DES || topUpType == TopUpType.PROGRESIFPOSTPAID)) {
                // Separators and any other non-digits are dropped, and the remaining digits are
                // read as a count of cents. For example, typing 5 after "12.34" gives "12345".
                var str = s.toString().replace("[^\\d]".toRegex(), "")
                val sb = StringBuilder(str)

                println("=== here aftertext ")
                // Ensure that there are at least three digits
                while (sb.length > 3 && sb[0] == '0') {
                    sb.deleteCharAt(0)
                }
                // Short inputs are left-padded to three digits. For example, "5" becomes "005", so
                // the separator can always go before the last two digits.
                while (sb.length < 3) {
                    sb.insert(0, '0')
                }
                // Inserting the separator before the last two digits gives, for example, "12345" →
                // "123.45" and "005" → "0.05".
                sb.insert(sb.length - 2, decimalSeparator)
                // setText fires this watcher again. The new text matches the pattern, and that
                // pass calls updateViews.
                findViewById<EditText>(R.id.amountET).setText(sb.toString())
                // Moves the caret to the end, so the next typed digit appends rather than landing
                // mid-number.
                findViewById<EditText>(R.id.amountET).setSelection(findViewById<EditText>(R.id.amountET).text.length)
                amount = sb.toString()
                println("=== amount topup ${amount}")
            } else {
                updateViews()
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        /**
         * Fires before afterTextChanged on every edit. Both amount fields write amount, and both
         * description fields write description.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            println("=== here ontext ")
            if (viewId == findViewById<EditText>(R.id.amountET).id || viewId == findViewById<EditText>(R.id.giftAmountET).id) {
                amount = s.toString()
                // The clear icon shows only for ELECTRIC, PROGRESIF and CHARITY with a non-empty
                // amount. It is hidden in every other case.
                if (amount != null && amount != "" &&  (topUpType == TopUpType.ELECTRIC || topUpType == TopUpType.PROGRESIF || topUpType == TopUpType.CHARITY)) {
                    println("=== amount ontext ${amount}")
                    findViewById<ImageView>(R.id.clearAmountIcon).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.clearAmountIcon).visibility = View.GONE
                }
            } else if (viewId == findViewById<EditText>(R.id.topUpDescriptionET).id) {
                description = s.toString()
            } else if (viewId == findViewById<EditText>(R.id.topUpDescriptionPZET).id) {
                description = s.toString()
            }
            updateViews()
        }
    }
    /**
     * Toggles the day picker between shown and hidden.
     */
    private fun closeOpenDaysSpinner() {
        closeAllSpinnersExceptCurrent(findViewById<View>(R.id.daySpinnerComponent))

        if (findViewById<View>(R.id.daySpinnerComponent).visibility == View.VISIBLE)
            findViewById<View>(R.id.daySpinnerComponent).visibility = View.GONE
        else
            findViewById<View>(R.id.daySpinnerComponent).visibility = View.VISIBLE
    }

    /**
     * Hides the day spinner only when a different view is passed in. Here the day component itself
     * is passed, so only the toggle in closeOpenDaysSpinner changes it.
     */
    private fun closeAllSpinnersExceptCurrent(currentSpinner: View) {
        if (currentSpinner.id != findViewById<View>(R.id.daySpinnerComponent).id)
            findViewById<View>(R.id.daySpinnerComponent).visibility = View.GONE
    }

}

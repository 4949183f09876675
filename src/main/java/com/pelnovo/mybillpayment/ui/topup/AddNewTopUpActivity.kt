/*
 * Runs the screen that adds a new top-up account for the signed-in user, with the top-up type
 * taken from the launching intent. setLayout hides the inputs that type does not use. Each
 * EditText's TextWatcher passes its text through a normalising property setter and then re-checks
 * whether Add may be enabled. Add fetches products, picks a product name from the type, and sends
 * an MOBILE_ADDACC request built from the cached user and the entered fields; success shows a
 * dialog and finishes with RESULT_OK. The activity registers with Session in onCreate and
 * unregisters in onDestroy, and a contact picker can fill the phone number and description.
 */
package com.pelnovo.mybillpayment.ui.topup

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.loader.content.CursorLoader

import com.google.android.material.button.MaterialButton
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiProductsCallback
import com.pelnovo.mybillpayment.ui.cards.SafeClickListener
import com.pelnovo.mybillpayment.util.kotlin.trimAllWhiteSpaces
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideKeyboard
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.showSuccessDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog

import java.util.HashMap

/**
 * Listens to Session so an invalidated session shows a dialog, and handles editor actions from the
 * description field.
 */
class AddNewTopUpActivity : AppCompatActivity(), Session.SessionListener,
    TextView.OnEditorActionListener {

    val LOG_TAG: String = "AddNewTopUpActivity"
    /**
     * Request code passed to startActivityForResult in onContactsClicked and matched in
     * onActivityResult.
     */
    val PICK_CONTACT: Int = 707

    /**
     * The default is replaced in setLayout before any watcher runs. The type picks which fields
     * are shown, which ones canProceed requires, the product name and the value sent as accountno.
     */
    var numberOrMeterLayout: TopUpActivity.TopUpType =  TopUpActivity.TopUpType.ELECTRIC
    /**
     * @return is the users customer reference number/meter number
     */
    var meter: String? = null
        set(value) {
            field = value?.let{
                // Whitespace-only input gives null.
                if(it.isNotBlank()){
                    // Surrounding blanks are dropped, so "  A12 " is stored as "A12".
                    return@let it.trim()
                }

                return@let null
            }
        }
    /**
     * @return is the users account number
     */
    var account: String? = null
        set(value) {
            field = value?.let{
                // Whitespace-only input gives null.
                if(it.isNotBlank()){
                    // Same trimming as meter: " 0099 " is stored as "0099".
                    return@let it.trim()
                }

                return@let null
            }
        }

    /**
     *  @return is the users description for the customer reference/account number
     */
    var description: String? = null
        set(value) {
            field = value?.let {

                // Text of 250 characters with 10 trailing spaces has length 260 here, so it gives
                // null even though its trimmed form would fit.
                val length = it.length

                // Whitespace-only input and more than 255 characters (counted before trimming)
                // give null.
                if(it.isBlank() || (length > 255)) {
                    return@let null
                }

                return@let it.trim()
            }
        }
    /**
     * @return is the users telephone number
     */

    var phoneNumber: String? = null
        set (value) {
            field = value?.let {

                // Leading and trailing blanks are trimmed and inner whitespace removed before one
                // leading '+' is dropped and the prefix added, so " +7 123" becomes "6737123".
                // Empty input gives no number.
                var newNumber = trimAllWhiteSpaces(it.trim())
                if (newNumber.isEmpty()) return@let null

                if(newNumber.isNotEmpty() && (newNumber[0] == '+')){
                    newNumber = newNumber.substring(1)
                }

                return@let "673$newNumber"
            }
        }

    /**
     * Stays empty until getProducts succeeds, and addNewAccount reads it right after it is set.
     */
    var productName = ""
    /**
     * Activity life-cycle
     */
    override fun onSessionInvalidated() {
        // Session calls this on every registered listener when the session ends.
        showInvalidSessionDialog()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Matches addListener in onCreate, so Session stops calling back into a screen that has
        // been destroyed.
        Session.instance.removeListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        makeStatusBarTransparent()
        // Must run before any findViewById below, because every view lookup depends on this
        // layout.
        setContentView(R.layout.activity_add_new_top_up)

        toolbarSetup()
        Session.instance.addListener(this)

        /**meter**/
        setLayout()

        // Watchers are attached after setLayout, so hidden fields get watchers too. Those fields
        // stay empty, and their property stays null. Each watcher is given its own EditText's id,
        // and onTextChanged branches on that id.
        findViewById<EditText>(R.id.meterET).addTextChangedListener(TextWatcher(findViewById<EditText>(R.id.meterET).id))

        findViewById<ImageView>(R.id.clearMeterImage).setOnClickListener(this::onClearMeterClicked)

        /**account**/
        findViewById<EditText>(R.id.accountno).addTextChangedListener(TextWatcher(findViewById<EditText>(R.id.accountno).id))

        findViewById<ImageView>(R.id.clearaccountImage).setOnClickListener(this::onClearAccountClicked)

        /**description**/
        findViewById<EditText>(R.id.descriptionET).addTextChangedListener(TextWatcher(findViewById<EditText>(R.id.descriptionET).id))

        findViewById<ImageView>(R.id.clearDescriptionImage).setOnClickListener(this::onClearDescClicked)

        /**number***/
        findViewById<EditText>(R.id.phoneNumberET).addTextChangedListener(TextWatcher(findViewById<EditText>(R.id.phoneNumberET).id))

        // The contacts icon is the only control wrapped through the member extension
        // setSafeOnClickListener.
        findViewById<ImageView>(R.id.contactsImage).setSafeOnClickListener(this::onContactsClicked)

        // The button's enabled state is changed only by updateViews and onAddClicked.
        findViewById<MaterialButton>(R.id.addButton).setOnClickListener(this::onAddClicked)

        // Only the description field reports editor actions to this activity.
        findViewById<EditText>(R.id.descriptionET).setOnEditorActionListener(this)


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up button closes the screen without setting a result.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed(){
        // While the loading screen is up during the add request, Back is ignored so the user stays
        // until the callback arrives.
        if(!isLoadingScreenDisplayed()){
            super.onBackPressed()
        }
    }

    /**
     * view setup */
    private fun setLayout(){
        // This must run first, because the when below reads the type it sets.
        extractIntentData()

        // ELECTRIC keeps only the meter input. The four phone types keep only the phone input. DES
        // and PROGRESIFPOSTPAID keep only the account input. Every other type takes the else
        // branch and leaves the layout as inflated.
        when(numberOrMeterLayout){
            TopUpActivity.TopUpType.ELECTRIC -> {
                findViewById<LinearLayout>(R.id.phoneNumberLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.chooseaccountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.activityTitle).text = getString(R.string.add_new_meter)
            }
            TopUpActivity.TopUpType.PROGRESIF -> {
                findViewById<LinearLayout>(R.id.meterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.chooseaccountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.activityTitle).text = getString(R.string.add_new_number)
            }
            TopUpActivity.TopUpType.EASI -> {
                findViewById<LinearLayout>(R.id.meterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.chooseaccountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.activityTitle).text = getString(R.string.add_new_number)
            }
            TopUpActivity.TopUpType.IMAGINEWISHPREPAID -> {
                findViewById<LinearLayout>(R.id.meterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.chooseaccountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.activityTitle).text = getString(R.string.add_new_number)
            }
            TopUpActivity.TopUpType.CHARITY -> {
                findViewById<LinearLayout>(R.id.meterLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.chooseaccountLayout).visibility = View.GONE
                findViewById<TextView>(R.id.activityTitle).text = getString(R.string.add_new_number)
            }
            TopUpActivity.TopUpType.DES -> {
                findViewById<LinearLayout>(R.id.phoneNumberLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.meterLayout).visibility = View.GONE
                findViewById<TextView>(R.id.activityTitle).text = getString(R.string.add_DES_title)
            }
            TopUpActivity.TopUpType.PROGRESIFPOSTPAID -> {
                findViewById<LinearLayout>(R.id.phoneNumberLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.meterLayout).visibility = View.GONE
                findViewById<TextView>(R.id.activityTitle).text = getString(R.string.Add_progresif_postpaid)
            }
            else -> {}
        }
    }

    private fun extractIntentData(){
        // Precondition: the intent carries TOP_UP_TYPE as a TopUpType. If the extra is absent, the
        // cast of null to this non-null type throws.
        numberOrMeterLayout = intent.extras?.getSerializable("TOP_UP_TYPE") as TopUpActivity.TopUpType
    }

    /**
     * informs the UI of any data state changes
     */
    private fun updateViews(){
        logData()
        // Runs after every text change and after a failed product fetch, so the button always
        // reflects the current fields.
        findViewById<MaterialButton>(R.id.addButton).isEnabled = canProceed()
    }

    /**
     * @return is this screen ready to submit for adding top up
     */
    private fun canProceed():Boolean{

        // Each listed type needs a description plus its own field. ELECTRIC with meter "A12" but a
        // blank description returns false. The remaining types check nothing and fall through to
        // true.
        when(numberOrMeterLayout) {
            TopUpActivity.TopUpType.ELECTRIC -> {
                if (meter == null) return false
                if (description == null) return false
            }
            TopUpActivity.TopUpType.PROGRESIF -> {
                if (description == null) return false
                if (phoneNumber == null) return false
            }
            TopUpActivity.TopUpType.EASI -> {
                if (description == null) return false
                if (phoneNumber == null) return false
            }
            TopUpActivity.TopUpType.IMAGINEWISHPREPAID -> {
                if (description == null) return false
                if (phoneNumber == null) return false
            }
            TopUpActivity.TopUpType.CHARITY -> {
                if (description == null) return false
                if (phoneNumber == null) return false
            }
            TopUpActivity.TopUpType.DES -> {
                if (account == null) return false
                if (description == null) return false
            }
            TopUpActivity.TopUpType.PROGRESIFPOSTPAID -> {
                if (account == null) return false
                if (description == null) return false
            }
            TopUpActivity.TopUpType.GOOGLE -> {}
            TopUpActivity.TopUpType.ITUNES -> {}
            TopUpActivity.TopUpType.BLIZZARD -> {}
            TopUpActivity.TopUpType.MINECRAFT -> {}
            TopUpActivity.TopUpType.KARMAKOIN -> {}
            TopUpActivity.TopUpType.CRUNCHYROLL -> {}
            TopUpActivity.TopUpType.ROBLOX -> {}
            TopUpActivity.TopUpType.PLAYSTATION -> {}
            TopUpActivity.TopUpType.NINTENDO -> {}
            TopUpActivity.TopUpType.XBOX -> {}
            TopUpActivity.TopUpType.WOW -> {}
            TopUpActivity.TopUpType.IMAGINEWIFIPREPAID -> {}
            TopUpActivity.TopUpType.PROGRESIFZOOM -> {}
        }

        return true
    }

    /**
     * U I X M E T E R **/
    /** clears the meterET ui */
    private  fun onClearMeterClicked(view: View) {
        // Setting empty text fires the meter watcher, which sets meter to null, hides the clear
        // icon and disables Add when the type needs a meter.
        findViewById<EditText>(R.id.meterET).setText("")
    }

    /**
     * U I X A C C O U N T **/
    private  fun onClearAccountClicked(view: View) {
        // As with the meter, the watcher then nulls account and hides its clear icon.
        findViewById<EditText>(R.id.accountno).setText("")
    }

    /**
     * U I X D E S C R I P T I O N **/
    private  fun onClearDescClicked(view: View) {
        // The watcher then nulls description, which disables Add for every type that canProceed
        // checks.
        findViewById<EditText>(R.id.descriptionET).setText("")
    }

    /**
     * U I X P H O N E   N U M B E R*/
    /**
     * allows the user to select a number from their contact list
     */
    private fun onContactsClicked(view: View) {
        // With the type set to the phone content type, the picker returns a phone data row, whose
        // NUMBER and DISPLAY_NAME columns onActivityResult reads.
        val contactPickerIntent = Intent(
            Intent.ACTION_PICK,
            ContactsContract.Contacts.CONTENT_URI
        )
        contactPickerIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        startActivityForResult(contactPickerIntent, PICK_CONTACT)
    }

    /**
     * Declared as a member extension, so it can only be called inside this activity; the click is
     * passed through SafeClickListener.
     */
    fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
        val safeClickListener = SafeClickListener {
            onSafeClick(it)
        }
        setOnClickListener(safeClickListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        when (requestCode) {
            PICK_CONTACT ->
                if (resultCode == Activity.RESULT_OK) {

                    val contactUri = data?.data

                    // loadInBackground is called directly, so the query finishes before this
                    // method goes on. With RESULT_OK, the returned data and its uri are assumed
                    // non-null.
                    val cursor: Cursor? = CursorLoader(
                        this,
                        contactUri!!,
                        null,
                        null,
                        null,
                        null
                    ).loadInBackground()

                    if (cursor!!.moveToFirst()) {
                        // The number loses its prefix in parseNumber. setText then fires the phone
                        // watcher, which adds 673 back, so "+6738123456" shows as "8123456" and is
                        // stored as "6738123456".
                        var phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        phoneNo = parseNumber(phoneNo)
                        findViewById<EditText>(R.id.phoneNumberET).setText(phoneNo)

                        var name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                        // The contact's display name becomes the description, which goes through
                        // the same 255-character rule.
                        findViewById<EditText>(R.id.descriptionET).setText(name)
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close()
                }
        }
    }

    private fun parseNumber(phoneNo: String): String{
        var newNumber = phoneNo
        // Only numbers beginning with "+673" change, and any other number is returned as given.
        // For example, "8123456" stays "8123456".
        if (phoneNo.startsWith("+673")) {
            newNumber = trimAllWhiteSpaces(phoneNo)

            // A bare "+673" has nothing after the prefix and gives "".
            newNumber = if (newNumber.length > 4) newNumber.substring(4) else ""
        }
        return newNumber
    }

    /**
     * U I X A D D   B U T T O N**/

    /** adds the users top up provider */
    private fun onAddClicked(view: View){
        // Disabled to prevent a second submit while the request runs. It is re-enabled by a
        // later text change through updateViews, or when the product list can't be had.
        findViewById<MaterialButton>(R.id.addButton).isEnabled = false
        // The loading screen is not shown yet; addNewAccount shows it once the product fetch
        // succeeds.
        hideKeyboard()
        getProducts()
    }

    private fun getProducts(){

        println("=== click here")
        // The product name comes from the top-up type alone. The products list passed to onSuccess
        // is not read.
        Services.repository.getProducts( object : ApiProductsCallback {
            override fun onSuccess(products: List<String>) {
                // This when is an expression, so the compiler demands a branch for every
                // TopUpType. A new enum constant must be added here and in addNewAccount's
                // accountno when.
                productName = when (numberOrMeterLayout) {
                    TopUpActivity.TopUpType.EASI -> "EASI Top-Up"
                    TopUpActivity.TopUpType.PROGRESIF -> "Progresif TopUp"
                    TopUpActivity.TopUpType.PROGRESIFZOOM -> "Progresif ZOOM!"
                    TopUpActivity.TopUpType.PROGRESIFPOSTPAID -> "Progresif Postpaid"
                    TopUpActivity.TopUpType.ELECTRIC -> "POWERInstant"
                    TopUpActivity.TopUpType.ITUNES -> "iTunes Gift Card (US)"
                    TopUpActivity.TopUpType.GOOGLE -> "Google Play Card (US)"
                    TopUpActivity.TopUpType.BLIZZARD -> "Blizzard"
                    TopUpActivity.TopUpType.MINECRAFT -> "Minecraft"
                    TopUpActivity.TopUpType.KARMAKOIN -> "Karma Koin"
                    TopUpActivity.TopUpType.CRUNCHYROLL -> "Crunchyroll"
                    TopUpActivity.TopUpType.ROBLOX -> "Roblox"
                    TopUpActivity.TopUpType.PLAYSTATION -> "Playstation"
                    TopUpActivity.TopUpType.NINTENDO -> "Nintendo"
                    TopUpActivity.TopUpType.XBOX -> "Xbox"
                    TopUpActivity.TopUpType.WOW -> "World of Warcraft"
                    TopUpActivity.TopUpType.CHARITY -> "Charities"
                    TopUpActivity.TopUpType.IMAGINEWIFIPREPAID -> "imagine WiFi Prepaid"
                    TopUpActivity.TopUpType.IMAGINEWISHPREPAID -> "imagine Wish Prepaid"
                    TopUpActivity.TopUpType.DES-> "DES Postpaid"
                }
                println("=== productname $productName")
                addNewAccount()
            }


            override fun onFail() {
                // Hides any loading screen still up; updateViews then re-enables Add if the fields
                // still pass canProceed.
                hideLoadingScreen()
                // Says so, and lets Add be pressed again.
                showCustomDialog(getString(R.string.connection_error), getString(R.string.connection_error_caption))
                updateViews()
            }
        })
    }

    /**
     * sends the entered account details to be added for the current user
     */
    private fun addNewAccount(){
        // From here until a callback hides it, onBackPressed ignores Back.
        showLoadingScreen()

        val param = HashMap<String, String>()
        param.apply {
            put("command", "MOBILE_ADDACC")
            // Requires a cached user on Session; a missing user makes the !! throw before any
            // request is sent.
            put("username", Session.instance.cachedUser!!.number)
            put("pin", Session.instance.cachedUser!!.pin)
            put("product", productName)
            // Phone types send the prefixed number, so "8123456" typed for PROGRESIF goes out as
            // "6738123456". The !! on meter and account rely on canProceed having kept Add
            // disabled while those fields were null.
            put("accountno", when (numberOrMeterLayout) {
                TopUpActivity.TopUpType.PROGRESIF -> phoneNumber ?: ""
                TopUpActivity.TopUpType.EASI -> phoneNumber ?: ""
                TopUpActivity.TopUpType.IMAGINEWISHPREPAID -> phoneNumber ?: ""
                TopUpActivity.TopUpType.CHARITY -> phoneNumber ?: ""
                TopUpActivity.TopUpType.ELECTRIC -> meter!!
                TopUpActivity.TopUpType.DES -> account!!
                TopUpActivity.TopUpType.PROGRESIFPOSTPAID -> account!!
                TopUpActivity.TopUpType.ITUNES -> ""
                TopUpActivity.TopUpType.GOOGLE -> ""
                TopUpActivity.TopUpType.BLIZZARD -> ""
                TopUpActivity.TopUpType.MINECRAFT -> ""
                TopUpActivity.TopUpType.KARMAKOIN -> ""
                TopUpActivity.TopUpType.CRUNCHYROLL -> ""
                TopUpActivity.TopUpType.ROBLOX -> ""
                TopUpActivity.TopUpType.PLAYSTATION -> ""
                TopUpActivity.TopUpType.NINTENDO -> ""
                TopUpActivity.TopUpType.XBOX -> ""
                TopUpActivity.TopUpType.WOW -> ""
                TopUpActivity.TopUpType.IMAGINEWIFIPREPAID -> ""
                TopUpActivity.TopUpType.PROGRESIFZOOM -> ""
            })
            // For the types that canProceed checks, description is non-null by then.
            put("accountdesc", description!!)
        }

        Services.repository.addAccount(
            param,
            object : ApiCallbacks {
                override fun onSuccess(responseString: String) {
                    hideLoadingScreen()
                    // ELECTRIC gets the meter wording and every other type gets the number
                    // wording. finishWithResult is passed as the dialog's callback.
                    showSuccessDialog(if(numberOrMeterLayout == TopUpActivity.TopUpType.ELECTRIC) getString(R.string.added_new_meter) else getString(
                        R.string.added_new_number)) {
                        finishWithResult()
                    }
                }

                override fun onFail(responseString: String) {
                    hideLoadingScreen()
                    // Shows the server's response text and leaves the form as it was, with Add
                    // still disabled until the next text change.
                    showCustomDialog(caption = responseString)
                }
            }
        )
    }

    internal fun finishWithResult(){
        // RESULT_OK tells the caller that launched this screen for a result that an account was
        // added.
        setResult(RESULT_OK)
        finish()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if(actionId == EditorInfo.IME_ACTION_DONE){
            findViewById<MaterialButton>(R.id.addButton).isEnabled
        }
        // Returning false leaves the editor action to the default handling.
        return false
    }

    private fun logData(){
    }

    /**
     * An inner class, so it can write the activity's properties. It takes the name of the platform
     * interface it implements.
     */
    private inner class TextWatcher(val viewId: Int): android.text.TextWatcher {

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Each branch stores the text through a normalising setter. The clear icon is then
            // shown only when the stored value is non-null, so typing "   " into the meter field
            // leaves meter null and the icon hidden.
            when(viewId){
                findViewById<EditText>(R.id.phoneNumberET).id -> {
                    // The phone field has no clear icon, so only the stored value changes.
                    phoneNumber     = s.toString()
                }
                findViewById<EditText>(R.id.meterET).id -> {
                    meter = s.toString()
                    if(meter != null){
                        findViewById<ImageView>(R.id.clearMeterImage).visibility = View.VISIBLE
                    } else {
                        findViewById<ImageView>(R.id.clearMeterImage).visibility = View.GONE
                    }
                }
                findViewById<EditText>(R.id.accountno).id -> {
                    account  = s.toString()
                    if(account != null){
                        findViewById<ImageView>(R.id.clearaccountImage).visibility = View.VISIBLE
                    } else {
                        findViewById<ImageView>(R.id.clearaccountImage).visibility = View.GONE
                    }
                }
                findViewById<EditText>(R.id.descriptionET).id -> {
                    description     = s.toString()
                    if(description != null){
                        findViewById<ImageView>(R.id.clearDescriptionImage).visibility = View.VISIBLE
                    } else {
                        findViewById<ImageView>(R.id.clearDescriptionImage).visibility = View.GONE
                    }
                }
            }

            // Runs for every field, so a change to any input re-checks whether Add may be enabled.
            updateViews()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(s: Editable?) {}
    }
}

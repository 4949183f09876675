/*
 * Shows the details of one past payment. onCreate reads the "txnindex" extra and asks the
 * repository for matching records; on success the biller type of the EXTRA_TRANSACTION parcel
 * picks a top-up type, transformUI sets labels and visibility for that type, and displayInfo fills
 * the views from the first server record. Token numbers are split across up to five four-character
 * views, and the copy button joins them back into one clipboard string. identifyTransactionType
 * must run before transformUI and displayInfo, since both branch on transactionType. The activity
 * listens to the session from onCreate until onDestroy.
 */
package com.pelnovo.mybillpayment.ui.history

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiTransactionCallbacks
import com.pelnovo.mybillpayment.model.TransactionRecord
import com.pelnovo.mybillpayment.ui.history.recycler.TransactionRecyclerAdapter
import com.pelnovo.mybillpayment.ui.topup.TopUpActivity
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup

/**
 * This class handles transaction details
 *
 * The record shows details on the transaction and allows to copy whole token to clipboard.
 */

class TransactionDetailActivity : AppCompatActivity(), Session.SessionListener {


    val LOG_TAG = "TransactionDetailActivity"
    private var adapter: TransactionRecyclerAdapter? = null

    /**
     * Key under which the caller passes the TransactionRecord parcel.
     */
    companion object { //Extra names passed to this activity via bundle
        const val EXTRA_TRANSACTION = "EXTRA_TRANSACTION"

    }

    /**
     * Record parsed from the intent extra. It only decides transactionType and is printed; every
     * shown field comes from transactions instead.
     */
    var transaction: TransactionRecord? = null
    /**
     * Null until identifyTransactionType runs. In transformUI and displayInfo, null falls to the
     * empty else branches.
     */
    var transactionType: TopUpActivity.TopUpType? = null
    var productNames: List<String> = mutableListOf()
    /**
     * The five token views in screen order. setTokenInfo writes the i-th four-character chunk into
     * element i, so the order must match the layout.
     */
    var tokenTextViews: List<TextView> = mutableListOf()
    /**
     * Placeholder shown when the token or the SMS recipient is empty.
     */
    private val MISSING_DATA = "-"
    private var transactionsCount = 0
    private var gotNewData = false
    /**
     * Empty until the repository's onSuccess stores the result. displayInfo reads only element 0.
     */
    var transactions: List<TransactionRecord> = emptyList()
    /**
     * Sent to the server as the transaction key. A missing extra becomes the string "null",
     * because toString on a null String? returns "null". displayInfo later overwrites it with the
     * record's txnindex.
     */
    var index = ""

    /**
     * Session listener callback. It is active only between addListener in onCreate and
     * removeListener in onDestroy.
     */
    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the listener added in onCreate, so the session no longer calls back into
        // this activity after it is destroyed.
        Session.instance.removeListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_transaction_detail)
        // Covers the layout while the request runs. Both repository callbacks hide it again.
        showLoadingScreen()
        this.toolbarSetup()
        Session.instance.addListener(this)

        //Get the transaction


        transaction = intent.getParcelableExtra(EXTRA_TRANSACTION)
        println("=== extra trans EXTRA_TRANSACTION" )
        println("=== extra trans 2 $transaction" )
        // The value under "txnindex" chooses which records transactionsPlus returns.
        index = intent.getStringExtra("txnindex").toString()
        println("=== index transdetail $index")

        // Looked up before the request starts, so the views exist by the time the callback fills
        // them.
        tokenTextViews = mutableListOf<TextView>(findViewById(R.id.tokenNo1), findViewById(R.id.tokenNo2), findViewById(R.id.tokenNo3), findViewById(R.id.tokenNo4), findViewById(R.id.tokenNo5))


        // Everything shown after this point depends on this asynchronous call.
        getTransactionsPlus()


    }

    /**
     * Maps the parcel's billerType to a TopUpType by exact, case-sensitive string match. A null
     * parcel or an unlisted name falls to EASI. For example, a charity biller becomes EASI, so
     * transformUI sets the phone-number title and hides the token wrapper, and displayInfo then
     * replaces the title with "Description".
     */
    private fun identifyTransactionType() {

        transactionType = when (transaction?.billerType) {
            "imagine Wish Prepaid" -> TopUpActivity.TopUpType.IMAGINEWISHPREPAID
            "Roblox" -> TopUpActivity.TopUpType.ROBLOX
            "Progresif Postpaid" -> TopUpActivity.TopUpType.PROGRESIFPOSTPAID
            "Minecraft" -> TopUpActivity.TopUpType.MINECRAFT
            "Blizzard" -> TopUpActivity.TopUpType.BLIZZARD
            "Google Play Card (US)" -> TopUpActivity.TopUpType.GOOGLE
            "iTunes Gift Card (US)" -> TopUpActivity.TopUpType.ITUNES
            "Xbox" -> TopUpActivity.TopUpType.XBOX
            "EASI Top-Up" -> TopUpActivity.TopUpType.EASI
            "DES Postpaid" -> TopUpActivity.TopUpType.DES
            "Nintendo" -> TopUpActivity.TopUpType.NINTENDO
            "imagine WiFi Prepaid" -> TopUpActivity.TopUpType.IMAGINEWIFIPREPAID
            "Karma Koin" -> TopUpActivity.TopUpType.KARMAKOIN
            "World of Warcraft" -> TopUpActivity.TopUpType.WOW
            "Crunchyroll" -> TopUpActivity.TopUpType.CRUNCHYROLL
            "Progresif TopUp" -> TopUpActivity.TopUpType.PROGRESIF
            "Progresif ZOOM!" -> TopUpActivity.TopUpType.PROGRESIFZOOM
            "Playstation" -> TopUpActivity.TopUpType.PLAYSTATION
            "POWERInstant" -> TopUpActivity.TopUpType.ELECTRIC
            else ->  TopUpActivity.TopUpType.EASI

        }
    }

    /**
     * Runs the display steps in their required order: the type first, then the layout changes that
     * depend on it, then the field values. displayInfo can therefore still override titles that
     * transformUI set.
     */
    private fun gettransactiondata(){
        tokenTextViews = mutableListOf<TextView>(findViewById(R.id.tokenNo1), findViewById(R.id.tokenNo2), findViewById(R.id.tokenNo3), findViewById(R.id.tokenNo4), findViewById(R.id.tokenNo5))
        println("=== tokentext $tokenTextViews")
        identifyTransactionType()
        transformUI()
        displayInfo()

    }
    /**
     * The detail screen is filled from the server response for index, not from the
     * EXTRA_TRANSACTION parcel; on failure the loading screen is hidden and a connection error is
     * shown in a toast over the empty layout.
     */
    private fun getTransactionsPlus() {
        // The server lookup uses only index. The parcel from the intent is never sent.
        Services.repository.transactionsPlus(index,
            object : ApiTransactionCallbacks {
                override fun onSuccess(transactions: List<TransactionRecord>) {
                    println("=== success gettransplus")
                    // The list is stored before gettransactiondata runs, because displayInfo reads
                    // the transactions field rather than the callback argument.
                    this@TransactionDetailActivity.hideLoadingScreen();this@TransactionDetailActivity.transactions = transactions
                    println("=== transactions tda $transactions")
                    gettransactiondata()
                }

                // Only the loading screen is removed. The fields keep their layout defaults, and
                // transactionType stays null.
                override fun onFail() {
                    this@TransactionDetailActivity.hideLoadingScreen()
                    Toast.makeText(this@TransactionDetailActivity, getString(R.string.connection_error_caption), Toast.LENGTH_LONG).show()
                }
            })

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_print -> {
                            true
            }

            // The toolbar's up arrow closes the screen, with no result returned.
            android.R.id.home -> {
                finish()

                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Initialize menu like title, buttons
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The inflated menu supplies the items handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.empty_placeholder_navigation, menu)
        return true
    }

    /**
     * Initializes containers for each biller type UI
     */
    private fun transformUI() {

        // Sets the title of the phone/denomination/meter row for each type. The token wrapper is
        // hidden for phone-number and account types and shown for PROGRESIFZOOM. Card-style types
        // and ELECTRIC keep the wrapper at its layout visibility.
        when (transactionType) {
            TopUpActivity.TopUpType.EASI, TopUpActivity.TopUpType.PROGRESIF, TopUpActivity.TopUpType.IMAGINEWISHPREPAID -> {
                    findViewById<TextView>(R.id.phoneDenoMeterTitleTV).text = getString(R.string.phone_number)
                    findViewById<LinearLayout>(R.id.tokenWrapper).visibility = View.GONE

            }
            TopUpActivity.TopUpType.GOOGLE, TopUpActivity.TopUpType.ITUNES, TopUpActivity.TopUpType.BLIZZARD, TopUpActivity.TopUpType.MINECRAFT,
            TopUpActivity.TopUpType.KARMAKOIN, TopUpActivity.TopUpType.CRUNCHYROLL, TopUpActivity.TopUpType.ROBLOX, TopUpActivity.TopUpType.PLAYSTATION,
            TopUpActivity.TopUpType.NINTENDO, TopUpActivity.TopUpType.XBOX, TopUpActivity.TopUpType.WOW, TopUpActivity.TopUpType.IMAGINEWIFIPREPAID -> {
                findViewById<TextView>(R.id.phoneDenoMeterTitleTV).text = getString(R.string.denomination)
            }
            TopUpActivity.TopUpType.ELECTRIC -> {
                findViewById<TextView>(R.id.phoneDenoMeterTitleTV).text = getString(R.string.meter_number)
            }
            TopUpActivity.TopUpType.DES, TopUpActivity.TopUpType.PROGRESIFPOSTPAID -> {
                findViewById<TextView>(R.id.phoneDenoMeterTitleTV).text = getString(R.string.history_account)
                findViewById<LinearLayout>(R.id.tokenWrapper).visibility = View.GONE

            }

            TopUpActivity.TopUpType.PROGRESIFZOOM -> {

                findViewById<LinearLayout>(R.id.tokenWrapper).visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    /**
     * Extracts data from transaction object and puts it into the view
     */
    private fun displayInfo() {
        // Only the first record is shown, and an empty list leaves the screen at its layout
        // defaults. The lambda parameter shadows the field, so this.transaction below still means
        // the intent parcel.
        transactions.getOrNull(0)?.let { transaction ->

            findViewById<ImageView>(R.id.statusImage).setImageResource(when (transaction.status) {
                "00" -> {
                    // Only status "00" gets the tick. Any other status shows the red cross and
                    // turns the amount red.
                    R.drawable.tick
                }
                else -> {
                    findViewById<TextView>(R.id.amountTV).setTextColor(ContextCompat.getColor(this, R.color.colorRedText))
                    R.drawable.redx
                }
            })
            println("=== trans details ${this.transaction}")

            // Replaces the requested index with the one the server returned.
            index = transaction.txnindex
            findViewById<TextView>(R.id.dateTV).text = transaction.date
            findViewById<TextView>(R.id.timeTV).text = transaction.time
            findViewById<TextView>(R.id.refNoTV).text = transaction.refNo
            findViewById<TextView>(R.id.billerTV).text = transaction.billerType

            println("=== tokentxt $tokenTextViews")

            // Substring checks on the server record's billerType take priority over the type-based
            // layout. A charity shows accNo under a literal "Description" title and hides the
            // separate description row.
            if(transaction.billerType.contains("Charities")){

                findViewById<TextView>(R.id.phoneDenoMeterTitleTV).text = "Description"
                findViewById<TextView>(R.id.phoneDenoMeterTV).text = transaction.accNo
                findViewById<LinearLayout>(R.id.descriptionLayout).visibility = View.GONE
            }else if (transaction.billerType.contains("Progresif ZOOM!")){
                findViewById<TextView>(R.id.phoneDenoMeterTitleTV).text = getString(R.string.denomination)
                findViewById<TextView>(R.id.phoneDenoMeterTV).text = transaction.accNo
                findViewById<TextView>(R.id.descriptionTV).text = transaction.descrition


            }else {
                // An empty accNo hides the row. Otherwise the value is set inside the else block
                // before VISIBLE is returned. EASI and PROGRESIF get a "+" prefix, so "12345"
                // becomes "+12345".
                findViewById<LinearLayout>(R.id.phoneMeterNumberLayout).visibility = if (transaction.accNo == "") View.GONE else {

                    findViewById<TextView>(R.id.phoneDenoMeterTV).text = when (this.transactionType) {
                        TopUpActivity.TopUpType.EASI, TopUpActivity.TopUpType.PROGRESIF -> {
                            "+${transaction.accNo}"
                        }
                        else -> transaction.accNo
                    }
                    View.VISIBLE
                }
                // Same pattern for the description: an empty string hides the row, and otherwise
                // the text is set and the row shown.
                findViewById<LinearLayout>(R.id.descriptionLayout).visibility = if (transaction.descrition == "") View.GONE else {
                    findViewById<TextView>(R.id.descriptionTV).text = transaction.descrition
                    View.VISIBLE
                }
            }
            //If both phone/meter and description fields are empty, hide the whole wrapper
            findViewById<LinearLayout>(R.id.phoneDescriptionWrapper).visibility = if (transaction.accNo == "" && transaction.descrition == "") View.GONE else View.VISIBLE

            // The masked card shows the star group three times, then the card's digits, separated
            // by spaces.
            val hiddenCardPrefix = this@TransactionDetailActivity.getString(R.string.bank_card_stars_no_spaces)

            findViewById<TextView>(R.id.cardTV).text = "$hiddenCardPrefix $hiddenCardPrefix $hiddenCardPrefix ${transaction.cardDigits}"
            findViewById<TextView>(R.id.authTV).text = transaction.authNo

            // No space or separator is added, so an amount of "10.00" is shown as "BND10.00".
            val formatedAmount = "BND" + transaction.amount
            println("=== formated amt $formatedAmount")
            findViewById<TextView>(R.id.amountTV).text = formatedAmount
            // The token section is filled only for card, meter and PROGRESIFZOOM types. For all
            // other types the token views keep their layout state.
            when (this.transactionType) {
                TopUpActivity.TopUpType.GOOGLE, TopUpActivity.TopUpType.ITUNES, TopUpActivity.TopUpType.BLIZZARD, TopUpActivity.TopUpType.MINECRAFT,
                TopUpActivity.TopUpType.KARMAKOIN, TopUpActivity.TopUpType.CRUNCHYROLL, TopUpActivity.TopUpType.ROBLOX, TopUpActivity.TopUpType.PLAYSTATION,
                TopUpActivity.TopUpType.NINTENDO, TopUpActivity.TopUpType.XBOX, TopUpActivity.TopUpType.WOW, TopUpActivity.TopUpType.IMAGINEWIFIPREPAID,
                TopUpActivity.TopUpType.ELECTRIC, TopUpActivity.TopUpType.PROGRESIFZOOM -> {

                    // An empty recipient shows "-". Otherwise "+" is put in front of the stored
                    // number.
                    findViewById<TextView>(R.id.tokenToNumberTV).text = if (transaction.smsTokenTo == "") MISSING_DATA else "+${transaction.smsTokenTo}"
                    // For IMAGINEWIFIPREPAID the whole token goes into one view unsplit, and the
                    // five chunk views are hidden. collectTokenInfo copies from that same view for
                    // this type.
                    if (this.transactionType == TopUpActivity.TopUpType.IMAGINEWIFIPREPAID){
                        findViewById<TextView>(R.id.tokenNoImagine).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tokenNoImagine).setText(transaction.tokenNo)
                        findViewById<TextView>(R.id.tokenNo1).visibility = View.GONE
                        findViewById<TextView>(R.id.tokenNo2).visibility = View.GONE
                        findViewById<TextView>(R.id.tokenNo3).visibility = View.GONE
                        findViewById<TextView>(R.id.tokenNo4).visibility = View.GONE
                        findViewById<TextView>(R.id.tokenNo5).visibility = View.GONE

                    }else{
                        findViewById<TextView>(R.id.tokenNoImagine).visibility = View.GONE
                        setTokenInfo(transaction.tokenNo)
                    }

                    // Only "XX" removes the copy button. Other non-"00" statuses keep it, and
                    // copying then yields whatever the token views hold.
                    if (transaction.status == "XX") {
                        //Transaction was error. No token and nothing to copy.
                        findViewById<LinearLayout>(R.id.copyButtonLayout).visibility = View.GONE
                    } else {
                         findViewById<LinearLayout>(R.id.copyButtonLayout).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {//Take text from texViews, merge it together and copy to clipboard
                                val clipboard = this@TransactionDetailActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                // The clip label is the fixed text "label". The copied text is the
                                // token chunks joined with no spaces.
                                val clip = ClipData.newPlainText("label", collectTokenInfo())
                                clipboard.setPrimaryClip(clip)

                                Toast.makeText(this@TransactionDetailActivity, this@TransactionDetailActivity.getString(R.string.copied), Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                }
                else -> {}
            }

        }

    }

    /**
     * Keeps only the digits of the given string and parses them as an Int
     */
    fun getIntValueFromString(value: String): Int {
        // Appends each character that parses as a single digit and drops the rest, so "12-34 5"
        // becomes "12345" and returns 12345. A string with no digits leaves "", and toInt then
        // throws NumberFormatException. So does a digit run beyond Int range.
        var finalToken = ""
        value.forEachIndexed { index, char ->
            char.toString().toIntOrNull()?.let {
                finalToken += it.toString()
            }
        }

        return finalToken.toInt()
    }

    /**
     * Puts token info on screen
     */
    private fun setTokenInfo(tokenNumber: String) {

        // An empty token writes "-" to the first view only, and returns before the visibility
        // pass. The other four views stay as the layout left them.
        if (tokenNumber == "") {
            tokenTextViews[0].text = MISSING_DATA //Set "-" text
            return
        } else {
            //Replace token blank spaces
            val cleanToken = tokenNumber.replace(" ", "")
            //Define number of token views to be filled
            var tokenViewsCount = (cleanToken.length / 4).let {
                if (cleanToken.length % 4 == 0) it else it + 1//Calculate from number of items per separated view (4)
            }

            // Caps the count at the five available views. A 24-character token would need 6 views,
            // so its last 4 characters are not shown.
            if (tokenViewsCount >= 5) tokenViewsCount = 5//Maximum width

            for (i in 0 until tokenViewsCount) {
                val offset = i * 4
                // The last group may be shorter. With 18 characters, i = 4 gives offset 16 and
                // substring(16, 18), which is two characters.
                tokenTextViews[i].text = if (cleanToken.length - offset >= 4) cleanToken.substring(offset, offset + 4) else cleanToken.substring(offset, cleanToken.length)
            }

            //Hide unused labels
            for (l in tokenTextViews) {
                // Any view left with empty text is hidden. This relies on unused views starting
                // with empty text in the layout.
                l.visibility = if (l.text == "") View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Takes all 5 (or less) token views and collects them to a single string
     */
    private fun collectTokenInfo(): String {

        // Concatenates the visible chunks in view order with no separators, so at most 20
        // characters come from the split views. The "-" placeholder would be copied as is.
        var fullToken  = ""
        if (this.transactionType == TopUpActivity.TopUpType.IMAGINEWIFIPREPAID){
            fullToken = findViewById<TextView>(R.id.tokenNoImagine).getText().toString()
        }else {
            tokenTextViews.forEachIndexed { index, textView ->
                if (textView.text.length > 0) {
                    fullToken += textView.text.toString()
                }
            }
        }
        return fullToken
    }
}

/*
 * Shows customer-service contact details fetched from the repository: the hotline number, hours
 * and address, plus three social links. onCreate shows a loading screen, starts the fetch and
 * registers with Session. The fetch callback hides the loading screen, copies the first list entry
 * into the string fields and calls setCustomerServiceData to bind them to the views. Those fields
 * are shared with openDialer and the link click handlers, which read them when tapped. Back
 * presses are ignored while the loading screen is up, and the Session listener is removed in
 * onDestroy.
 */
package com.pelnovo.mybillpayment.ui.customerservice

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiHotlineCallback
import com.pelnovo.mybillpayment.util.kotlin.GetCustomerServicelist
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup

class CustomerServiceActivity : AppCompatActivity() , Session.SessionListener {

    /**
     * Starts empty and is filled only by a successful fetch; setCustomerServiceData and openDialer
     * treat an empty number as "no data".
     */
    var hotLineNumber : String = ""
    var hotlineAddress : String = ""
    var hotLineHours : String = ""

    var instagramUri : String = ""
    var facebookUri : String = ""
    var whatsappUri : String = ""

    /**
     * Session calls this while the activity is registered, which is from onCreate until onDestroy.
     */
    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addListener in onCreate so Session stops calling this activity once it is
        // destroyed.
        Session.instance.removeListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_customer_service)
        toolbarSetup()
        // Shown before the fetch starts, so onBackPressed swallows back presses until one of the
        // callbacks hides it.
        showLoadingScreen()
        getCustomerServiceInfo()
        Session.instance.addListener(this)

        // Attached before any data arrives; taps do nothing until the number is non-empty.
        findViewById<TextView>(R.id.hotlineNumberTV).setOnClickListener {
            openDialer()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean { //set onclick to back button
        when(item.itemId) { android.R.id.home -> {finish(); return true} }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super is skipped while loading, which is why the missing-super lint warning is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        if(!isLoadingScreenDisplayed()) super.onBackPressed()
    }

    private fun getCustomerServiceInfo(){
        Services.repository.getCustomerServiceInfo(object : ApiHotlineCallback{
            // Only element 0 of the list is read; any further entries are ignored.
            override fun onSuccess(hotLinePair: List<GetCustomerServicelist>) {
                println("=== Hotline $hotLinePair")
                hideLoadingScreen()
                hotLineHours = hotLinePair[0].hotLineHours
                hotLineNumber = hotLinePair[0].hotLineNumber
                hotlineAddress = hotLinePair[0].hotLineAddress
                instagramUri = hotLinePair[0].hotLineInstagram
                facebookUri = hotLinePair[0].hotLineFacebook
                whatsappUri = hotLinePair[0].hotLineWhatsapp

                setCustomerServiceData()
            }

            override fun onFail() {
                hideLoadingScreen()
            }

        })
    }

    private fun setCustomerServiceData(){
        // The social buttons get click listeners only in this branch, so with an empty number they
        // do nothing. The underline covers the whole number, for example 0 to 10 for a
        // ten-character number.
        if(hotLineNumber.length > 0){
            val hotLineHoursSpan = SpannableString(hotLineHours)
            val hotLineNumberSpan = SpannableString(hotLineNumber)
            hotLineNumberSpan.setSpan(UnderlineSpan(),0,hotLineNumberSpan.length,0)
            findViewById<TextView>(R.id.hotlineNumberTV).text = hotLineNumberSpan
            findViewById<TextView>(R.id.hotlineHoursTV).text = hotLineHoursSpan

            findViewById<ImageView>(R.id.instagramBTN).setOnClickListener {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(instagramUri)); startActivity(browserIntent)
            }

            findViewById<ImageView>(R.id.facebookBTN).setOnClickListener {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(facebookUri)); startActivity(browserIntent)
            }

            findViewById<ImageView>(R.id.whatsappBTN).setOnClickListener {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUri)); startActivity(browserIntent)
            }

        } else {
            // Here the number is empty, and hours keep whatever value the fetch set.
            findViewById<TextView>(R.id.hotlineNumberTV).text = hotLineNumber
            findViewById<TextView>(R.id.hotlineHoursTV).text = hotLineHours
        }
        // The address is set in both branches, so it can show even when the number is empty.
        findViewById<TextView>(R.id.addressDescriptionTV).text = hotlineAddress
    }

    /**
     * ACTION_DIAL opens the dialer with the number pre-filled and places no call; nothing happens
     * when the number is empty.
     */
    private fun openDialer(){
        if(hotLineNumber.length > 0)  {
            val intent = Intent(Intent.ACTION_DIAL); intent.data = Uri.parse("tel:$hotLineNumber")
            startActivity(intent)
        }
    }
}

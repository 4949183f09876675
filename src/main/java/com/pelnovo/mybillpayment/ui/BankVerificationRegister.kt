/*
 * Sends one MOBILE_REGISTERPLUS call as soon as the screen opens, built from the sign-up and card
 * extras and shown behind a blocking loading screen. On success it caches a User in Session and
 * starts HomeActivity in a fresh task. On failure it shows the server's message and returns to
 * OnBoardingActivity. Back presses are ignored while the call runs, so the user cannot leave the
 * screen before a result arrives.
 */
package com.pelnovo.mybillpayment.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.model.User
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.ui.onboarding.OnBoardingActivity
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showBlockingLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog

/**
 * Last sign-up step: the phone is verified, so the user and the first card are registered with
 * the server from the extras PhoneVerificationActivity passes on.
 */
class BankVerificationRegister : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_bank_verification_register)

        // Registration starts in onCreate, so it runs again if the activity is recreated.
        registerUser()
    }

    override fun onBackPressed() {
        // isLoadingScreenDisplayed stays true while the blocking screen from registerUser is up,
        // so Back only works once onFail has hidden it.
        if (!isLoadingScreenDisplayed()) {
            super.onBackPressed()
        }
    }

    private fun registerUser() {
        showBlockingLoadingScreen()
        // The card number goes in four parts, cardno1 to cardno4, together with the expiry and
        // CVV, and every value is sent as a string.
        val params = HashMap<String, String>()
        params["command"] = "MOBILE_REGISTERPLUS"
        params["username"] = intent.extras?.getString("EXTRA_PHONE_NUMBER").toString()
        params["pin"] = intent.extras?.getString("EXTRA_PIN").toString()
        params["fullname"] = intent.extras?.getString("EXTRA_FULLNAME").toString()
        params["name"] = intent.extras?.getString("EXTRA_NAME").toString()
        params["email"] = intent.extras?.getString("EXTRA_EMAIL").toString()
        params["cardno1"] = intent.extras?.getString("CARD_NO1").toString()
        params["cardno2"] = intent.extras?.getString("CARD_NO2").toString()
        params["cardno3"] = intent.extras?.getString("CARD_NO3").toString()
        params["cardno4"] = intent.extras?.getString("CARD_NO4").toString()
        params["cardyear"] = intent.extras?.getString("CARD_YEAR").toString()
        params["cardmonth"] = intent.extras?.getString("CARD_MONTH").toString()
        params["cardcvv"] = intent.extras?.getString("CARD_CVV").toString()

        Services.repository.makeBinaryApiCall(params, object : ApiCallbacks {
            // The same params map feeds the cached User, so the session holds exactly what was
            // registered; the !! cannot throw because every key was put above, and the response
            // text is not read.
            override fun onSuccess(responseString: String) {
                // CREATE CACHE USER
                Session.instance.cachedUser = User(
                    params["username"]!!, params["pin"]!!, params["name"]!!, params["fullname"]!!,
                    email = params["email"]!!
                )

                val intent = Intent(this@BankVerificationRegister, HomeActivity::class.java)
                // NEW_TASK together with CLEAR_TASK drops the sign-up screens from the back stack,
                // so Back from HomeActivity leaves the app instead of returning here.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }

            override fun onFail(responseString: String) {
                hideLoadingScreen()
                // This screen is the task root, so OK leads back to log in / sign up.
                showCustomDialog(caption = responseString) {
                    startActivity(Intent(this@BankVerificationRegister, OnBoardingActivity::class.java))
                    // finish removes this screen, so leaving onboarding does not come back here.
                    finish()
                }
            }
        })
    }
}

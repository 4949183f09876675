/*
 * Shows a splash screen with a version label, waits one second on a Handler, then opens the
 * onboarding screen and finishes itself. Meanwhile it asks the repository for the app timeout,
 * applies it to the shared Session singleton and registers this activity as a listener, so an
 * invalidated session shows a dialog. onDestroy unregisters the listener and clears pending
 * handler work.
 */
package com.pelnovo.mybillpayment.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiTimeoutCallbacks
import com.pelnovo.mybillpayment.ui.onboarding.OnBoardingActivity
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog

class SplashActivity : AppCompatActivity(), Session.SessionListener {
    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    val waitHandler = Handler()
    val DELAY: Long = 1000
    val LOG_TAG = SplashActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        makeStatusBarTransparent()
        findViewById<TextView>(R.id.versionTV).text = String.format(getString(R.string.version_is), "3.3.03")
        // Any exception from starting the next screen is caught and ignored, so the splash stays
        // open in that case.
        waitHandler.postDelayed({
            try {
                proceedToNextActivity()
            } catch (exc: Exception) {

            }
        }, DELAY)
        // The timeout reply can arrive after finish(), which is why both callbacks check
        // isDestroyed.
        setSessionTimeout()

    }

    private fun setSessionTimeout() {
        Services.repository.getAppTimeout(object: ApiTimeoutCallbacks{
            override fun onSuccess(timeOut: Long) {
                Session.instance.setTimeoutInMs(timeOut)
                System.out.print("=== time splash $timeOut")
                // Without this check, a reply arriving after onDestroy would re-add a listener
                // that nothing removes.
                if (!isDestroyed) Session.instance.addListener(this@SplashActivity)
            }

            // The failure path still gets a timeout value and applies it, so the session timeout
            // and listener are set either way (the listener only while the splash is not destroyed).
            override fun onFail(timeOut: Long) {
                Session.instance.setTimeoutInMs(timeOut)
                if (!isDestroyed) Session.instance.addListener(this@SplashActivity)
            }
        })
    }

    private fun proceedToNextActivity() {
        val nextActivityIntent = Intent(this, OnBoardingActivity::class.java)
        startActivity(nextActivityIntent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        Session.instance.removeListener(this)
        // A null token clears every pending callback, including the delayed navigation if
        // destruction happens within DELAY milliseconds.
        waitHandler.removeCallbacksAndMessages(null)
    }


}

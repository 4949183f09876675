/*
 * Runs the onboarding screen: a non-swipable pager holds a login tab and a sign-up tab, wired to a
 * TabLayout. The activity keeps a reference to the login fragment so that tab reselection and
 * permission results can be forwarded to it. On creation it asks the repository for the app
 * timeout and then registers with Session, removing itself in onDestroy; a session invalidation
 * shows a dialog. It also implements the loading callback that its fragments call, which blocks
 * back navigation while the loading screen shows, and it sends a released back key to the home
 * screen.
 */
package com.pelnovo.mybillpayment.ui.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiTimeoutCallbacks
import com.pelnovo.mybillpayment.ui.ProgressDialogCallback
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideKeyboard
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen
import com.pelnovo.mybillpayment.views.NonSwipableViewPager
import java.util.concurrent.Executors

/**
 * Tab positions come from the LOG_IN_TAB and SIGN_UP_TAB constants, and the same field is
 * reassigned by the pager adapter, so it points at whichever login fragment the adapter most
 * recently created, or after re-creation at the restored one.
 */
class OnBoardingActivity : AppCompatActivity(), ProgressDialogCallback, Session.SessionListener {
    /**
     * Assigned in onCreate before the pager or any listener can read it, so later reads by the tab
     * listener and permission callback find it initialized.
     */
    lateinit var loginOrForgotPasswordFragment: LoginFragment

    companion object {
        const val SIGN_UP_TAB = 1
        const val LOG_IN_TAB = 0
        /**
         * Intent extra keys that SignUpFragment uses to pass the checked phone number and PIN to
         * PersonalInfoActivity.
         */
        const val EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER"
        const val EXTRA_PIN = "EXTRA_PIN"
        /**
         * Request code matched in onRequestPermissionsResult; a result carrying this code starts a
         * PIN login whether or not the permission was granted.
         */
        const val SMS_RETRIEVE_PERMISSION = 3512
        var token: String? = null
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_on_boarding)
        // After re-creation the pager shows the restored login fragment without calling getItem.
        loginOrForgotPasswordFragment =
            supportFragmentManager.fragments.filterIsInstance<LoginFragment>().firstOrNull() ?: LoginFragment()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val viewPager = findViewById<NonSwipableViewPager>(R.id.viewPager)
        // The adapter is an inner class so its getItem can reassign loginOrForgotPasswordFragment
        // on this activity.
        viewPager.adapter = ViewPagerAdapter(this, supportFragmentManager)
        val tabs = findViewById<TabLayout>(R.id.tabs)
        tabs.setupWithViewPager(findViewById<NonSwipableViewPager>(R.id.viewPager))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(p0: TabLayout.Tab?) {
                // Reselecting the login tab resets the login fragment to LOGIN_LAYOUT, while
                // reselecting the sign-up tab only hides the keyboard.
                if (viewPager.currentItem == LOG_IN_TAB)
                    loginOrForgotPasswordFragment.transformLayout(LoginFragment.LOGIN_LAYOUT)
                hideKeyboard()
            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }


        })
        // Runs last, after the views are ready; registration as a session listener happens later,
        // inside the asynchronous callback.
        setSessionTimeout()
    }

    private fun setSessionTimeout() {
        // Both outcomes apply the timeout they are given and register this activity unless it is
        // already destroyed, so session invalidation is observed even when the timeout request fails.
        Services.repository.getAppTimeout(object : ApiTimeoutCallbacks {
            override fun onSuccess(timeoutSeconds: Long) {
                Session.instance.setTimeoutInMs(timeoutSeconds)
                // If the response arrives after onDestroy has already called removeListener,
                // adding the listener would leave a destroyed activity registered, so the
                // isDestroyed check skips it.
                if (!isDestroyed) Session.instance.addListener(this@OnBoardingActivity)
            }

            override fun onFail(timeoutSeconds: Long) {
                Session.instance.setTimeoutInMs(timeoutSeconds)
                if (!isDestroyed) Session.instance.addListener(this@OnBoardingActivity)
            }
        })
    }

    fun useFace() {

        // Authentication callbacks run on this executor's thread, not the main thread, so any UI
        // work added in them must be posted back. An error or a success ends the thread.
        val executor = Executors.newSingleThreadExecutor()
        val activity: FragmentActivity = this
        // The prompt is tied to this activity, and its results are reported only through the
        // callback object below, which does no UI work.
        val biometricPrompt = BiometricPrompt(
            activity, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence
                ) {
                    super.onAuthenticationError(errorCode, errString)
                    executor.shutdown()
                }

                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    super.onAuthenticationSucceeded(result)
                    executor.shutdown()
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    println("=== Called when a biometric is valid but not recognized.")
                }
            }
        )

        val promptInfo = BiometricPrompt.PromptInfo.Builder()

            .setTitle("Set the title to display.")
            .setSubtitle("Set the subtitle to display.")
            .setDescription("Set the description to display")

            .setNegativeButtonText("Negative Button")
            .build()

        // Shows the prompt and returns at once; the outcome arrives later on the executor thread.
        biometricPrompt.authenticate(promptInfo)
    }


    /**
     * FragmentPagerAdapter calls getItem only when the fragment for a position is not already held
     * by the manager, which is why onCreate looks the restored login fragment up itself.
     */
    inner class ViewPagerAdapter(var context: Context, fm: FragmentManager): FragmentPagerAdapter(fm){
        override fun getItem(position: Int): Fragment {
            return when (position) {
                LOG_IN_TAB -> {
                    loginOrForgotPasswordFragment = LoginFragment()
                    loginOrForgotPasswordFragment
                }
                // Because getCount returns 2, only positions 0 and 1 should be requested; any
                // other position throws IllegalStateException through error().
                SIGN_UP_TAB -> SignUpFragment()
                else -> error("$position is illegal")
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                LOG_IN_TAB -> context.getString(R.string.log_in_tab)
                SIGN_UP_TAB -> context.getString(R.string.sign_up_tab)
                else -> null
            }
        }

        /**
         * Must stay equal to the number of positions handled in getItem and getPageTitle.
         */
        override fun getCount() = 2

    }

    override fun onStartLoading() {
        showLoadingScreen()
    }

    override fun onFinishLoading() {
        hideLoadingScreen()
    }

    override fun onBackPressed() {
        // While the loading screen is displayed, back presses are dropped so a request in progress
        // cannot be left by navigating away.
        if (!isLoadingScreenDisplayed())
            super.onBackPressed()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == SMS_RETRIEVE_PERMISSION)
            // The grant results are not inspected; matching the request code is enough to trigger
            // the login.
            loginOrForgotPasswordFragment.logInWithPin()
    }

    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addListener calls in setSessionTimeout so Session drops its reference to
        // this activity.
        Session.instance.removeListener(this)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Releasing the back key opens the home screen in a new task, which sends the app to
            // the background; super.onKeyUp is not called for this key.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            return false
        }
        return super.onKeyUp(keyCode, event)
    }
}

/*
 * Hosts the main signed-in screen: a bottom bar that switches among four fragments kept alive by
 * tag, a side drawer that opens other activities, and a scan action in the action bar. onCreate
 * wires these up in order: Firebase and push-token upload, the session-timeout fetch, the toolbar
 * with drawer and bottom bar, the cart badge, the first fragment, then a one-time
 * fingerprint-login offer and the drawer header. Fragments are hidden and shown rather than
 * replaced, so each keeps its state across tab switches. The QR scanner is started for a result,
 * and its result code routes to the card screen or to the notification or history tab. The
 * activity joins the session's listeners once the timeout reply arrives and leaves them in
 * onDestroy.
 */
package com.pelnovo.mybillpayment.ui.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter
import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiCartCallback
import com.pelnovo.mybillpayment.data.repository.ApiGetUserCallback
import com.pelnovo.mybillpayment.data.repository.ApiPaymentCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiTimeoutCallbacks
import com.pelnovo.mybillpayment.data.repository.ErrorType
import com.pelnovo.mybillpayment.model.CartItem
import com.pelnovo.mybillpayment.model.User
import com.pelnovo.mybillpayment.ui.cards.MyCardActivity
import com.pelnovo.mybillpayment.ui.customerservice.CustomerServiceActivity
import com.pelnovo.mybillpayment.ui.dialogs.CustomDialog
import com.pelnovo.mybillpayment.ui.history.HistoryFragment
import com.pelnovo.mybillpayment.ui.notification.notificationFragment
import com.pelnovo.mybillpayment.ui.onboarding.OnBoardingActivity
import com.pelnovo.mybillpayment.ui.personalinfo.EditablePersonalInfoActivity
import com.pelnovo.mybillpayment.ui.qr.QrScannerActivity
import com.pelnovo.mybillpayment.ui.settings.SettingsActivity
import com.pelnovo.mybillpayment.ui.standingorder.StandingOrderActivity
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import kotlinx.android.synthetic.main.activity_home.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class HomeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    BottomNavigationCallbacks, Session.SessionListener {

    private val LOG_TAG = "HomeActivity"
    /**
     * Built in initializeDrawer; onPostCreate syncs it so the hamburger icon matches the drawer
     * state after a restore.
     */
    var drawerToggle: ActionBarDrawerToggle? = null

    //CAMERA
    private val CAMERA_PERMISSION = 4213

    private var myproducts = ""

   companion object {
        /**
         * Companion fields, so they are shared by every instance: token is set in onCreate and
         * later read by sendToken, and phonenumber is rewritten by sendToken.
         */
        var token: String? = null
        var phonenumber: String? = null
        const val GO_TO_NOTIFICATION_FLAG = 4000
        const val GO_TO_HISTORY_FLAG = 4001
        const val GO_TO_CARD_FLAG = 4002

        /**
         * Keys are the fragments' simple class names and double as fragment-manager tags. The
         * factories run only when presentFragment finds no fragment already added under that tag.
         */
        private val TAG_TO_FRAGMENT_FACTORY_FUNCTION: Map<String, () -> Fragment> = mapOf(
            HomeFragment::class.java.simpleName to { HomeFragment() },
            notificationFragment::class.java.simpleName to { notificationFragment() },
            HistoryFragment::class.java.simpleName to { HistoryFragment() },
            MyCartFragment::class.java.simpleName to { MyCartFragment() }
        )
    }

    override fun onSessionInvalidated() {
        showInvalidSessionDialog()
    }

    /**
     * Position 3 is the cart tab, matching the tab order in setBottomNavigationBar; an empty
     * string clears the badge, which is how removeNotificationBadge uses it.
     */
    override fun setNotificationBadge(notificationCount: String?, position: Int) {
        bottomNavigationView.setNotification(notificationCount, position)
    }

    override fun removeNotificationBadge(position: Int) {
        bottomNavigationView.setNotification("", position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        // Firebase is initialized before the instance ID is read on the next lines; the token may
        // be null, in which case nothing is sent.
        FirebaseApp.initializeApp(this)
        setContentView(R.layout.activity_home)
        token = FirebaseInstanceId.getInstance().token
        token?.let {
            Services.repository.sendToken(it, object : ApiPaymentCallbacks {
                override fun onSuccess(responseString: String) {
                }

                override fun onFail(errorType: ErrorType) {
                }
            })
        }

        setSessionTimeout()
        // The toolbar must be the support action bar before initializeDrawer, because the toggle
        // and the home-button calls there depend on it.
        setSupportActionBar(toolbar)
        initializeDrawer()
        setMyCartBadge()
        presentFragment(HomeFragment::class.java.simpleName)

        toolbar.navigationIcon?.setColorFilter(
            ContextCompat.getColor(this, R.color.colorPureWhite),
            PorterDuff.Mode.SRC_ATOP
        )
        // Needs a cached user; the !! throws if none is stored, so this screen assumes sign-in has
        // already completed.
        val userAccount = Session.instance.cachedUser!!.number
        val didWeAskPermission = Session.instance.didWeAskPermission(userAccount)
        val doesAnyUserHoldBiometricPermission = Session.instance.doesAnyUserHoldBiometricPermission()
        //показать диалог Face ID | Touch ID
        when{
            !isAvailable(this) ->{}
            didWeAskPermission -> {}
            doesAnyUserHoldBiometricPermission -> {}
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> {}
            else ->{
                val touchIdDialog = CustomDialog()
                touchIdDialog.arguments = prepareTouchIdDialog()
                touchIdDialog.callback = object : CustomDialog.Callback {
                    override fun onPositive() {
                        val fingerprintMap = Session.instance.isFingerprintLoginAllowedMap!!
                        fingerprintMap[userAccount] = true
                        Session.instance.isFingerprintLoginAllowedMap = fingerprintMap
                        // The sign-in screen offers the fingerprint only to the biometrics user.
                        Session.instance.biometricsUser = Session.instance.cachedUser
                        touchIdDialog.dismiss()
                    }

                    override fun onNegative() {
                        touchIdDialog.dismiss()
                    }
                }
                touchIdDialog.show(supportFragmentManager,"TOUCH_ID")
            }
        }

        // When another user already holds biometric permission and this account was never asked,
        // false is written for this account instead of showing the dialog.
        if(doesAnyUserHoldBiometricPermission && !didWeAskPermission) {
            val fingerprintMap = Session.instance.isFingerprintLoginAllowedMap!!
            fingerprintMap[userAccount] = false
            Session.instance.isFingerprintLoginAllowedMap = fingerprintMap
        }

        val header = navigationView.getHeaderView(0)
        val accountDrawerLayout = header.findViewById<LinearLayout>(R.id.drawerUserAccountLayout)
        drawerVersionNumber.text = String.format(getString(R.string.version_is), "3.3.03")
        // SINGLE_TOP on the intent below means no second copy is started if that screen is already
        // on top.
        accountDrawerLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@HomeActivity,EditablePersonalInfoActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        })
        getDrawerHeaderName(header.findViewById(R.id.drawerAccountId))
    }

    /**
     * Both checks must pass; hardware with no enrolled fingerprint counts as unavailable.
     */
    fun isAvailable(context: Context): Boolean {
        val fingerprintManager = FingerprintManagerCompat.from(context)
        return fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()
    }

    /**
     * Shows the account name once the repository replies, and falls back to the generic "my
     * account" string on failure.
     */
    private fun getDrawerHeaderName(nameTextView: TextView) {
        Services.repository.getUserAccountInfo(object : ApiGetUserCallback {
            override fun onFail() {
                nameTextView.text = getString(R.string.my_account)
            }

            override fun onSuccess(user: User) {
                nameTextView.text = user.name
            }
        })
    }

    private fun initializeDrawer() {
        drawerToggle = object : ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.drawer_open,
            R.string.drawer_close
        )
        {
            // invalidateOptionsMenu makes onCreateOptionsMenu run again each time the drawer opens
            // or closes.
            override fun onDrawerClosed(view: View) {
                super.onDrawerClosed(view)
                invalidateOptionsMenu()
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                invalidateOptionsMenu()
            }
        }
        drawerToggle!!.let {
            drawerLayout.addDrawerListener(it)
        }
        navigationView.setNavigationItemSelectedListener(this)
        // The bottom bar is configured here, so it exists before onCreate calls setMyCartBadge and
        // presentFragment.
        setBottomNavigationBar()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle?.syncState()
    }

    /**
     * The listener is registered on both success and failure, so the invalid-session dialog can
     * appear whichever way the timeout request ends; onDestroy removes it, and a reply that comes
     * after onDestroy registers nothing.
     */
    private fun setSessionTimeout() {
        // Get the session Timeout from server
        Services.repository.getAppTimeout(object : ApiTimeoutCallbacks {
            override fun onFail(timeout: Long) {
                Session.instance.setTimeoutInMs(timeout)
                if (!isDestroyed) Session.instance.addListener(this@HomeActivity)
            }

            override fun onSuccess(timeout: Long) {
                Session.instance.setTimeoutInMs(timeout)
                print("=== time homeactivity " + timeout)
                if (!isDestroyed) Session.instance.addListener(this@HomeActivity)
            }
        })
    }

    private fun setBottomNavigationBar() {
        val ahbottomNavigationAdapter =
            AHBottomNavigationAdapter(this, R.menu.home_bottom_navigation)
        ahbottomNavigationAdapter.setupWithBottomNavigation(bottomNavigationView)
        bottomNavigationView.setOnTabSelectedListener(object :
            AHBottomNavigation.OnTabSelectedListener {
            // Positions follow the order of the home_bottom_navigation menu: 0 home, 1
            // notifications, 2 history, 3 cart. Returning true lets the tab become selected,
            // including on a reselect.
            override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
                when (position) {
                    0 -> presentFragment(HomeFragment::class.java.simpleName)
                    1 -> presentFragment(notificationFragment::class.java.simpleName)
                    2 -> presentFragment(HistoryFragment::class.java.simpleName)
                    3 -> presentFragment(MyCartFragment::class.java.simpleName)
                }
                return true
            }
        })
        bottomNavigationView.accentColor = Color.parseColor("#FFC413")
        bottomNavigationView.setTitleTextSize(30f, 30f)
    }

    /**
     * Every item, even an unmatched one, is unchecked and the drawer is closed afterward, so no
     * drawer entry stays highlighted after its screen opens.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navigation_my_card -> {
                val intentPayments = Intent(this, MyCardActivity::class.java)
                startActivity(intentPayments)
            }
            R.id.navigation_secutiry_settings -> {
                val intentPayments = Intent(this, SettingsActivity::class.java)
                startActivity(intentPayments)
            }
            R.id.navigation_customer_service -> {
                val intentPayments = Intent(this, CustomerServiceActivity::class.java)
                startActivity(intentPayments)
            }
            R.id.navigation_standing_order -> {
                val intentPayments = Intent(this, StandingOrderActivity::class.java)
                startActivity(intentPayments)
            }
            R.id.navigation_log_out -> {
                // Only shows a confirmation dialog; the drawer still closes below whether or not
                // the user confirms.
                logUserOut()
            }
        }

        navigationView.menu.findItem(item.itemId).isChecked = false
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Back first closes an open drawer; while the loading screen is shown, back does nothing.
     */
    override fun onBackPressed() {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if (!isLoadingScreenDisplayed()) {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.empty_placeholder_navigation, menu)
        return true
    }

    /**
     * Only action_scan does anything; the other listed ids are consumed with true, and unlisted
     * ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navigation_customer_service -> {
            }
            R.id.navigation_log_out -> {
            }
            R.id.navigation_my_card -> {
            }
            R.id.navigation_secutiry_settings -> {
            }
            R.id.navigation_standing_order -> {
            }
            R.id.action_scan -> startScanner()
            R.id.navigation_home -> {
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * With camera permission already granted the scanner opens at once; otherwise the request is
     * made and onRequestPermissionsResult opens it with the same request code 929 on a grant.
     */
    private fun startScanner() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startActivityForResult(
                Intent(this, QrScannerActivity::class.java),
                929
            )
        } else {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION
            )
        }
    }

    /**
     * Throws for a tag not in the map. For example, a first switch from home to history hides the
     * home fragment, creates and adds HistoryFragment under its tag, and commits both steps in one
     * transaction; a later switch back only hides and shows.
     */
    private fun presentFragment(tag: String) {
        if (!TAG_TO_FRAGMENT_FACTORY_FUNCTION.containsKey(tag)) {
            throw IllegalArgumentException("tag does not specify a valid fragment")
        }

        val transaction = supportFragmentManager.beginTransaction()
        // hide every fragment except the one to present,
        // then show that one, creating it on first use
        TAG_TO_FRAGMENT_FACTORY_FUNCTION.keys.filter {
            it != tag

        }.forEach {
            val currentFragment = supportFragmentManager.findFragmentByTag(it)
            if(currentFragment != null) {
                transaction.hide(currentFragment)
            }
        }

        val fragmentToPresent = supportFragmentManager.findFragmentByTag(tag)
        if (fragmentToPresent == null) {
            transaction.add(R.id.fragmentContainer, TAG_TO_FRAGMENT_FACTORY_FUNCTION[tag]!!.invoke(), tag)
        } else {
            transaction.show(fragmentToPresent)
        }
        transaction.commit()
    }

    private fun prepareTouchIdDialog(): Bundle {
        val bundle = Bundle()
        bundle.putString("title", getString(R.string.touch_id_dialog_title))
        bundle.putInt("negativeIcon", R.drawable.exit_icon)
        bundle.putString("caption", getString(R.string.enable_touch_id_dialog_caption))
        bundle.putInt("image", R.drawable.login_touch_id_icon)

        return bundle
    }

    /**
     * On confirmation the session is invalidated and onboarding starts with CLEAR_TASK and
     * NEW_TASK, so back cannot return to this screen.
     */
    private fun logUserOut(){
        showCustomDialog("Log Out", "Are you sure you want to log out ?",
            "Log Out", negativeIcon = R.drawable.exit_icon) {
            Session.instance.forceInvalidateSession()
            val intent = Intent(this, OnBoardingActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * Builds a dialog whose positive and negative buttons both just dismiss it; nothing here shows
     * it.
     */
    private fun makeFaceIdDialog() : CustomDialog{
        val faceIdDialog = CustomDialog()

        val bundle = Bundle()
        bundle.putString("title", getString(R.string.face_id_dialog_title))
        bundle.putString("caption", getString(R.string.enable_face_id_dialog_caption))
        bundle.putInt("image", R.drawable.login_face_id)

        faceIdDialog.callback = object : CustomDialog.Callback {
            override fun onPositive() {
                faceIdDialog.dismiss()
            }

            override fun onNegative() {
                faceIdDialog.dismiss()
            }
        }
        faceIdDialog.arguments = bundle
        return faceIdDialog
    }

    // MY Cart Badge
    private fun setMyCartBadge(){
        // For example, two cart items put "2" on tab 3; an empty list or a failed request clears
        // the badge.
        Services.repository.getCartList(object : ApiCartCallback {
            override fun onFail() {
                setNotificationBadge("", 3)
            }

            override fun onSuccess(cartItemsList: List<CartItem>) {
                val badgeCount = cartItemsList.size

                if(badgeCount > 0) setNotificationBadge(badgeCount.toString(), 3)
                else setNotificationBadge("", 3)
            }
        })

    }

    /**
     * The listener is removed before the superclass teardown, so no session callback can reach
     * this activity once it is destroyed.
     */
    override fun onDestroy() {
        Session.instance.removeListener(this)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each handled case returns early, so at most one branch runs. The scanner's result codes
        // are the GO_TO flags from the companion.
        if(requestCode == 345 && resultCode == RESULT_OK){
            setMyCartBadge()
            bottomNavigationView.currentItem = 0
            return
        }

        if(requestCode == 929 && resultCode == GO_TO_CARD_FLAG){
            setMyCartBadge()
            startActivity(Intent(this, MyCardActivity::class.java))
            return
        }

        // The cast fails and is caught if the notification fragment was never added, so only the
        // tab switch happens then.
        if(requestCode == 929 && resultCode == GO_TO_NOTIFICATION_FLAG){
            bottomNavigationView.currentItem = 1

            try {
                ((supportFragmentManager.findFragmentByTag(notificationFragment::class.java.simpleName))
                        as notificationFragment).getTransactionsWithLoadingScreen()
            }catch (exception: Exception){  }
            return
        }

        // As with notifications, the refresh call is skipped by the caught exception if the
        // history fragment has not been created yet.
        if(requestCode == 929 && resultCode == GO_TO_HISTORY_FLAG){
            setMyCartBadge()
            bottomNavigationView.currentItem = 2
            try {
                ((supportFragmentManager.findFragmentByTag(HistoryFragment::class.java.simpleName))
                        as HistoryFragment).getTransactionsWithLoadingScreen()
            }catch (exception: Exception){  }
            return
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty grantResults, as when the request is interrupted, is treated as a denial and
        // nothing starts.
        if (requestCode == CAMERA_PERMISSION && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(Intent(this, QrScannerActivity::class.java),
                929)
        }
    }
    /**
     * Reads the cached user's number, so it throws if no user is cached; the token comes from the
     * companion field set in onCreate and may be null.
     */
    fun sendToken() {
        phonenumber = Session.instance.cachedUser!!.number

        // Only a leading country code "673" is removed, then all spaces.
        if (phonenumber!!.startsWith("673")) {
            // For example, "673 812 3456" becomes " 812 3456" after removing the prefix and then
            // "8123456"; a number without that prefix keeps its spaces.
            phonenumber = phonenumber!!.removePrefix("673").replace(" ", "")
        }
        val okHttpClient = OkHttpClient()
        // query values are encoded so they cannot alter the request
        val url = Uri.parse("https://www.service-host.example/mobile/mobiletoken.php").buildUpon()
            .appendQueryParameter("phone", phonenumber)
            .appendQueryParameter("os", "A")
            .appendQueryParameter("token", token)
            .build()
            .toString()
        val request = Request.Builder()
            .url(url)
            .build()
        // The response is ignored (only closed) and nothing is retried on failure; the call runs on
        // the OkHttp dispatcher thread.
        okHttpClient.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                // Closing the response releases its connection even though the body is never read.
                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })
    }

    }

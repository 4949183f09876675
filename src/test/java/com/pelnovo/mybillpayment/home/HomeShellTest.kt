/*
 * Exercises HomeActivity under Robolectric with the StandInServer rule and a PrintedOutput rule
 * that copies System.out. openHome and the HomeSupport helpers drive the bottom tabs, the drawer,
 * the toolbar menu and custom dialogs; the tests then read the next started activity from the
 * application's shadow, the tab fragment on show, or the Session singleton. Cart and payment
 * helpers go straight through Services.repository, and their outcomes are handed back to
 * HomeActivity with receiveResult to see how it reacts. Many views fill from asynchronous server
 * replies, so tests poll with waitUntil or settle the main looper before asserting.
 */
package com.pelnovo.mybillpayment.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.pelnovo.mybillpayment.NUMBER
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.loggedIn
import com.pelnovo.mybillpayment.model.User
import com.pelnovo.mybillpayment.openHome
import com.pelnovo.mybillpayment.settle
import com.pelnovo.mybillpayment.ui.cards.MyCardActivity
import com.pelnovo.mybillpayment.ui.customerservice.CustomerServiceActivity
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.ui.onboarding.OnBoardingActivity
import com.pelnovo.mybillpayment.ui.personalinfo.EditablePersonalInfoActivity
import com.pelnovo.mybillpayment.ui.qr.QrScannerActivity
import com.pelnovo.mybillpayment.ui.settings.SettingsActivity
import com.pelnovo.mybillpayment.ui.standingorder.StandingOrderActivity
import com.pelnovo.mybillpayment.visibleTexts
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class HomeShellTest {
    /**
     * PrintedOutput lets a test read the lines the server prints for each request it answers.
     */
    @get:Rule val standIn = StandInServer()
    @get:Rule val printed = PrintedOutput()

    /**
     * Read once per test instance, and JUnit makes a new instance for each test.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * nextStartedActivity removes the start it returns, so each call checks a fresh start and
     * gives null once none is left.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun drawerLeadsToEachScreenAndTabsShowTheirFragments() {
        val home = openHome()
        // Opened without animation so the drawer's views are usable at once.
        home.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START, false)
        val drawer = home.findViewById<NavigationView>(R.id.navigationView)
        // The name arrives with the profile reply, so the test waits for it before reading the
        // rest of the drawer.
        waitUntil("user's name") { "Ali" in visibleTexts(drawer) }
        assertTrue(visibleTexts(drawer).containsAll(listOf("Version 3.3.03", "My cards", "Security settings", "Customer service", "Standing orders", "Log out")))

        mapOf(
            R.id.navigation_my_card to MyCardActivity::class.java,
            R.id.navigation_secutiry_settings to SettingsActivity::class.java,
            R.id.navigation_customer_service to CustomerServiceActivity::class.java,
            R.id.navigation_standing_order to StandingOrderActivity::class.java
        ).forEach { (item, screen) ->
            drawer.menu.performIdentifierAction(item, 0)
            // Popping each start in turn ties every menu item to exactly the screen it opened.
            assertEquals(screen.name, nextStarted())
        }
        drawer.getHeaderView(0).findViewById<View>(R.id.drawerUserAccountLayout).performClick()
        // The account row in the drawer header opens the editable profile screen.
        assertEquals(EditablePersonalInfoActivity::class.java.name, nextStarted())

        assertEquals("HomeFragment", home.shownTab())
        // (i + 1) % 4 clicks tabs 1, 2, 3 and then 0, for example i = 3 gives tab 0, so the loop
        // ends back on the home tab.
        listOf("notificationFragment", "HistoryFragment", "MyCartFragment", "HomeFragment").forEachIndexed { i, fragment ->
            home.clickTab((i + 1) % 4)
            assertEquals(fragment, home.shownTab())
        }
    }

    @Test
    fun drawerHeaderSaysMyAccountWhenTheProfileFails() {
        Session.instance.cachedUser = User(NUMBER, "000000") // a PIN the server no longer takes
        val name = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            .findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(R.id.drawerAccountId)
        // When the profile call is refused the header falls back to a fixed label instead of
        // staying blank.
        waitUntil("header name") { name.text.isNotEmpty() }
        assertEquals("My account", name.text.toString())
    }

    @Test
    fun badgesCountUnreadNotificationsAndCartItems() {
        val home = openHome()
        // The notifications tab shows an unread count from the server's data, while the cart tab
        // shows no badge before anything is added.
        waitUntil("unread badge") { home.badge(1) == "2" }
        assertNull(home.badge(3))

        // A tile opens the top-up screen, which adds an item to the cart and finishes with OK.
        home.findViewById<RecyclerView>(R.id.recycler_view).tapRow(0)
        // Only the intent is kept; the top-up screen never runs, so addToCart does its work and
        // the OK result is delivered by hand.
        val topUp = shadowOf(home).nextStartedActivityForResult.intent
        addToCart("EASI Top-Up", "6737111222", "My phone", "10")
        shadowOf(home).receiveResult(topUp, Activity.RESULT_OK, null)
        // The OK result makes home count the cart again.
        waitUntil("cart badge") { home.badge(3) == "1" }
        assertEquals("HomeFragment", home.shownTab())

        // Checkout pays the cart and hands back "go to history".
        home.clickTab(3)
        home.findViewById<View>(R.id.checkoutButton).performClick()
        // The checkout screen never runs either: payCart pays on the server and the intent is only
        // used to hand back GO_TO_HISTORY_FLAG.
        val checkout = shadowOf(home).nextStartedActivityForResult.intent
        payCart()
        shadowOf(home).receiveResult(checkout, HomeActivity.GO_TO_HISTORY_FLAG, null)
        // That result makes home count the now empty cart again, so the badge disappears.
        waitUntil("cart badge cleared") { home.badge(3) == null }
    }

    @Test
    fun logOutAsksThenReturnsToSignIn() {
        val home = openHome()
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.navigation_log_out, 0)
        // customDialog idles the main looper first, so the confirmation added by the menu action
        // is already in the fragment manager.
        val confirm = home.customDialog("customDialog")!!
        assertTrue(confirm.texts().containsAll(listOf("Log Out", "Are you sure you want to log out ?")))
        confirm.pressButton()
        val signIn = shadowOf(app).nextStartedActivity
        assertEquals(OnBoardingActivity::class.java.name, signIn.component?.className)
        // the home screen leaves the back stack, so Back on the sign-in screen can't show it again
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, signIn.flags)
    }

    @Test
    fun leavingHomeBeforeItsRepliesArriveLeavesNothingBehind() {
        loggedIn()
        // A zero timeout lets the test see when the timeout reply lands, because that reply sets
        // the value.
        Session.instance.timeout = 0
        // Built by hand rather than with openHome so the screen can be destroyed before its
        // replies arrive.
        val screen = Robolectric.buildActivity(HomeActivity::class.java).create().start().resume()
        screen.get().onBackPressed()
        screen.pause().stop().destroy()
        // the replies (tiles, favourites, advert, notifications, timeout) find the screen gone
        waitUntil("the timeout reply") { Session.instance.timeout == 600_000L }
        // Extra time for the other replies to land after the timeout one.
        settle(1000)
        // The destroyed screen must no longer be among Session's listeners.
        assertFalse(screen.get() in Session.instance.listeners)
    }

    @Test
    fun fingerprintLoginIsOfferedOnceWhenAFingerprintIsEnrolled() {
        // Without fingerprint hardware no TOUCH_ID dialog is offered.
        assertNull(openHome().customDialog("TOUCH_ID"))

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        // Robolectric's shadows report detected hardware and one enrolled fingerprint.
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        openHome().customDialog("TOUCH_ID")!!.pressButton()
        // Accepting stores the allowance per number and sets the biometrics user.
        assertEquals(true, Session.instance.isFingerprintLoginAllowedMap!![NUMBER])
        assertEquals(NUMBER, Session.instance.biometricsUser?.number)
        // Because the allowance is stored, a third home screen does not ask again.
        assertNull(openHome().customDialog("TOUCH_ID"))
    }

    @Test
    fun pushTokenIsStoredByTheServer() {
        openHome()
        // Matches the line the server prints for the token request under NUMBER, together with its
        // reply.
        waitUntil("token stored") { "[stub] token $NUMBER os=A -> 1|Token saved" in printed.text() }
    }

    @Test
    fun scanAsksForTheCameraAndResultsSwitchScreens() {
        val home = openHome()
        assertTrue("Scan" in visibleTexts(home.findViewById(R.id.toolbar)))
        shadowOf(home).clickMenuItem(R.id.action_scan)
        // Without the permission the scan action only asks for CAMERA.
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertEquals(request.requestCode, shadowOf(home).nextStartedActivityForResult.requestCode) // nothing but the request

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Called by hand, as the system would after the user grants the permission.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val scan = shadowOf(home).nextStartedActivityForResult
        assertEquals(QrScannerActivity::class.java.name, scan.intent.component!!.className)
        // The results below are delivered against this scan intent.
        assertEquals(929, scan.requestCode)

        // The notifications tab was open before; the payment adds a notification, which it reloads.
        home.clickTab(1)
        val notes = home.findViewById<RecyclerView>(R.id.notificationsRecycler)
        // Three notifications are listed before the payment.
        waitUntil("notifications") { notes.childCount == 3 }
        // Back on the home tab, the notifications fragment is hidden when the result arrives.
        home.clickTab(0)
        addToCart("EASI Top-Up", "6737111222", "My phone", "10")
        payCart()
        shadowOf(home).receiveResult(scan.intent, HomeActivity.GO_TO_NOTIFICATION_FLAG, null)
        val overlay = home.supportFragmentManager.findFragmentByTag("notificationFragment")!!.requireView().findViewById<View>(R.id.overlayLoadingLayout)
        // Checked right after the result, before any wait, to show that a reload has started.
        assertEquals(View.VISIBLE, overlay.visibility)
        // The payment's notification brings the list to four, and the overlay hides once the
        // reload ends.
        waitUntil("reloaded") { notes.childCount == 4 && overlay.visibility == View.GONE }
        assertEquals("notificationFragment", home.shownTab())
        shadowOf(home).receiveResult(scan.intent, HomeActivity.GO_TO_HISTORY_FLAG, null)
        // settle lets the tab switch run.
        settle(100)
        assertEquals("HistoryFragment", home.shownTab())
        shadowOf(home).receiveResult(scan.intent, HomeActivity.GO_TO_CARD_FLAG, null)
        // GO_TO_CARD_FLAG starts MyCardActivity instead of switching tabs.
        assertEquals(MyCardActivity::class.java.name, nextStarted())
    }
}

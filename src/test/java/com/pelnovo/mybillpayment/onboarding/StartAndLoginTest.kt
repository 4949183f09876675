/*
 * Holds the helpers shared by this package's tests, and tests for the splash, the log-in and
 * sign-up tabs, the PIN rules, PIN reset and rotation. The helpers build OnBoardingActivity, find
 * the login and sign-up fragment views, and fill in and tap views. They also read and press the
 * CustomDialog that is showing and take the next activity the app starts from Robolectric's record
 * of started intents. Taps, dialogs and starts all go through the main looper, so the helpers
 * advance or wait on it before a result is read.
 */
package com.pelnovo.mybillpayment.onboarding

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pelnovo.mybillpayment.NUMBER
import com.pelnovo.mybillpayment.PIN
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.nextActivity
import com.pelnovo.mybillpayment.settle
import com.pelnovo.mybillpayment.ui.PhoneVerificationActivity
import com.pelnovo.mybillpayment.ui.dialogs.CustomDialog
import com.pelnovo.mybillpayment.ui.onboarding.LoginFragment
import com.pelnovo.mybillpayment.ui.onboarding.OnBoardingActivity
import com.pelnovo.mybillpayment.ui.onboarding.SignUpFragment
import com.pelnovo.mybillpayment.ui.splash.SplashActivity
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Helpers shared by this package's tests.

val app get() = RuntimeEnvironment.getApplication()

/** The sign-in screen as the splash opens it. */
fun onBoarding(): OnBoardingActivity =
    Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get().also { settle() }

fun OnBoardingActivity.loginPage(): View =
    supportFragmentManager.fragments.filterIsInstance<LoginFragment>().first().requireView()

fun OnBoardingActivity.signUpPage(): View =
    supportFragmentManager.fragments.filterIsInstance<SignUpFragment>().first().requireView()

fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun enabled(view: View, id: Int) = view.findViewById<View>(id).isEnabled

/** Taps an enabled view a second after the last tap (the app ignores quicker ones). */
fun tap(view: View) {
    // Fails the test when the view is disabled, instead of sending a click that would have no
    // effect.
    assertTrue(view.isEnabled)
    // Moving the looper clock forward one second also runs any messages due within that second,
    // before the click is sent.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    view.performClick()
}

fun tap(parent: View, id: Int) = tap(parent.findViewById<View>(id))
fun tap(activity: Activity, id: Int) = tap(activity.findViewById<View>(id))

fun FragmentActivity.shownDialog() =
    supportFragmentManager.fragments.filterIsInstance<CustomDialog>().lastOrNull { it.dialog?.isShowing == true }

/** The CustomDialog showing now, waiting for it. */
fun FragmentActivity.dialogView(id: Int): View {
    waitUntil("a dialog") { shownDialog() != null }
    return shownDialog()!!.dialog!!.findViewById(id)
}

fun FragmentActivity.dialogCaption() = (dialogView(R.id.dialogContentCaption) as TextView).text.toString()

/**
 * Clicks the bottom button, then settles briefly so the dialog's action has run before the caller
 * checks anything.
 */
fun FragmentActivity.pressDialogButton() = dialogView(R.id.dialogBottomButton).performClick().also { settle(100) }

/** The intent of the activity the app starts next, waiting for it. */
fun waitForStart(): Intent {
    waitUntil("an activity to start") { shadowOf(app).peekNextStartedActivity() != null }
    // peekNextStartedActivity leaves the intent in place and nextStartedActivity removes it, so a
    // second call waits for a new start.
    return shadowOf(app).nextStartedActivity
}

/** Waits for the app to start an activity and creates it as Android would. */
fun <T : Activity> opens(type: Class<T>): T {
    waitUntil("${type.simpleName} to start") { shadowOf(app).peekNextStartedActivity() != null }
    // Waits only until an activity has started; nextActivity then builds the activity of the given
    // type.
    return nextActivity(type)
}

fun grantSms() = shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)

/** Logs the seeded user in with their PIN on the sign-in tab, as far as the SMS code screen. */
fun logInToSmsScreen(): PhoneVerificationActivity {
    // RECEIVE_SMS is granted before the tap, unlike the login test below, which sees the app
    // request it.
    grantSms()
    val login = onBoarding().loginPage()
    // The number field takes NUMBER without its first three characters.
    login.type(R.id.numberEditText, NUMBER.substring(3))
    login.type(R.id.pinEditText, PIN)
    tap(login, R.id.logInOrResetPinButton)
    return opens(PhoneVerificationActivity::class.java)
}

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {
    @get:Rule
    val standIn = StandInServer()

    @Test
    fun splashShowsTheVersionThenTabsSwitchPagesAndSwipesDoNot() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertEquals("Version 3.3.03", splash.findViewById<TextView>(R.id.versionTV).text.toString())
        settle(1100)
        // After 1.1 s the splash has finished and started OnBoardingActivity, which nextActivity
        // builds.
        assertTrue(splash.isFinishing)
        val onBoarding = nextActivity(OnBoardingActivity::class.java)
        val tabs = onBoarding.findViewById<TabLayout>(R.id.tabs)
        val pager = onBoarding.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(listOf("Log in", "Sign up"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(0, pager.currentItem)
        // a swipe to the left does not page
        val t = SystemClock.uptimeMillis()
        // Four events 20 ms apart drag from x 300 to x 10 at a fixed height; the pager must stay
        // on page 0, while selecting the second tab must move it to page 1.
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 60f,
            MotionEvent.ACTION_UP to 10f).forEachIndexed { i, (action, x) ->
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, x, 100f, 0))
        }
        settle(100)
        assertEquals(0, pager.currentItem)
        tabs.getTabAt(1)!!.select()
        settle(100)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun logInWithPinAsksSmsPermissionShowsRefusalThenOpensSmsCodeScreen() {
        val onBoarding = onBoarding()
        val login = onBoarding.loginPage()
        login.type(R.id.numberEditText, "7123456")
        login.type(R.id.pinEditText, "999999")
        tap(login, R.id.logInOrResetPinButton)
        // the first login asks for RECEIVE_SMS; the person allows it
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(onBoarding).lastRequestedPermission.requestedPermissions[0])
        grantSms()
        // The permission request started the system's permission screen; clearing that intent
        // keeps waitForStart below from returning it in place of the code screen.
        shadowOf(app).clearNextStartedActivities() // the system's permission screen
        // Robolectric does not answer the request, so the test calls the result callback with a
        // grant itself; the app then goes on with the login, and the server refuses the PIN
        // 999999.
        onBoarding.onRequestPermissionsResult(OnBoardingActivity.SMS_RETRIEVE_PERMISSION, arrayOf(Manifest.permission.RECEIVE_SMS),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Wrong PIN", onBoarding.dialogCaption())
        onBoarding.pressDialogButton()
        login.type(R.id.pinEditText, PIN)
        tap(login, R.id.logInOrResetPinButton)
        val intent = waitForStart()
        assertEquals(PhoneVerificationActivity::class.java.name, intent.component!!.className)
        assertEquals(NUMBER, intent.getStringExtra("EXTRA_PHONE_NUMBER"))
        assertEquals(NUMBER, Session.instance.cachedUser!!.number)
    }

    @Test
    fun buttonsNeedAValidNumberAndMatchingSixDigitPins() {
        val onBoarding = onBoarding()
        val login = onBoarding.loginPage()
        login.type(R.id.pinEditText, PIN)
        // These cases show that a 6-digit number disables the button, 7 and 11 digits enable it,
        // and 12 disables it again.
        for ((number, ok) in listOf("712345" to false, "7123456" to true, "71234567890" to true, "712345678901" to false)) {
            login.type(R.id.numberEditText, number)
            assertEquals(number, ok, enabled(login, R.id.logInOrResetPinButton))
        }
        // With a valid number, a five-digit PIN also disables the button.
        login.type(R.id.pinEditText, "12345")
        assertFalse(enabled(login, R.id.logInOrResetPinButton))

        val signUp = onBoarding.signUpPage()
        signUp.type(R.id.numberEditText, "7999999")
        signUp.type(R.id.pinEditText, "123456")
        // PINs that differ in their last two digits keep sign-up disabled, and matching PINs
        // enable it; a five-digit number then disables it again.
        signUp.type(R.id.pinEditText2, "123465")
        assertFalse(enabled(signUp, R.id.signUpNextButton))
        signUp.type(R.id.pinEditText2, "123456")
        assertTrue(enabled(signUp, R.id.signUpNextButton))
        signUp.type(R.id.numberEditText, "79999")
        assertFalse(enabled(signUp, R.id.signUpNextButton))
    }

    @Test
    fun forgotPinResetsThePinOrShowsTheRefusal() {
        val onBoarding = onBoarding()
        val login = onBoarding.loginPage()
        // The forgot-PIN link puts the page into reset mode: the button reads "Reset PIN" and the
        // PIN fields are hidden.
        login.findViewById<View>(R.id.forgotPinTv).performClick()
        assertEquals("Reset PIN", login.findViewById<TextView>(R.id.logInOrResetPinButton).text.toString())
        assertTrue(login.findViewById<View>(R.id.forgotPinTitleTV).isShown)
        assertFalse(login.findViewById<View>(R.id.pinAndBiometricsLayout).isShown)
        login.type(R.id.numberEditText, "7000000")
        tap(login, R.id.logInOrResetPinButton)
        assertEquals("This number is not registered", onBoarding.dialogCaption())
        onBoarding.pressDialogButton()
        login.type(R.id.numberEditText, "7123456")
        tap(login, R.id.logInOrResetPinButton)
        assertEquals(app.getString(R.string.pin_success_reset), onBoarding.dialogCaption())
        // The reset is confirmed both by the dialog and by the SMS the server sent to NUMBER.
        assertTrue(standIn.server.lastSms(NUMBER).startsWith("your new PIN is"))
        onBoarding.pressDialogButton()
        assertEquals("Log in", login.findViewById<TextView>(R.id.logInOrResetPinButton).text.toString())
        assertTrue(login.findViewById<View>(R.id.pinAndBiometricsLayout).isShown)
    }

    @Test
    fun afterRotationTheLogInTabStillLeavesForgotPin() {
        // recreate() destroys and rebuilds the activity as a rotation would, so loginPage reads
        // the fragment of the new instance.
        val screen = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().recreate()
        settle()
        val login = screen.get().loginPage()
        login.findViewById<View>(R.id.forgotPinTv).performClick()
        // Selecting the tab that is already shown must still take the page out of reset mode.
        screen.get().findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        assertEquals("Log in", login.findViewById<TextView>(R.id.logInOrResetPinButton).text.toString())
        assertTrue(login.findViewById<View>(R.id.pinAndBiometricsLayout).isShown)
    }
}

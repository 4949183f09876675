/*
 * Drives a cold start under Robolectric. It checks that the launcher intent resolves to
 * SplashActivity, builds the splash from that intent and lets it hand over to OnBoardingActivity.
 * It then checks the session timeout the app received, the sign-in texts and button, and that
 * destroying the splash takes it out of Session.instance.listeners.
 */
package com.pelnovo.mybillpayment

import android.widget.Button
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.ui.onboarding.OnBoardingActivity
import com.pelnovo.mybillpayment.ui.splash.SplashActivity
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

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val standIn = StandInServer()

    @Test
    fun launcherReachesSignInWithTheServersTimeout() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        // peekNextStartedActivity looks at the started intent without consuming it, so
        // nextActivity below can still take it.
        waitUntil("the splash to hand over") { shadowOf(app).peekNextStartedActivity() != null }
        val signIn = nextActivity(OnBoardingActivity::class.java)
        settle()

        // The stand-in's seed gives 600 s, not the 300 s the app falls back to.
        assertEquals(600_000L, Session.instance.timeout)
        // containsAll only asks that these captions are among the visible texts, in any order.
        assertTrue(visibleTexts(signIn.window.decorView).containsAll(listOf("Log in", "Sign up", "Forgot PIN?")))
        assertTrue(signIn.findViewById<Button>(R.id.logInOrResetPinButton).isShown)

        // Android destroys the finished splash; the session no longer holds it
        splash.pause().stop().destroy()
        // Fails if the destroyed splash is still registered as a session listener, which would
        // leave the session holding an activity that no longer runs.
        assertFalse(splash.get() in Session.instance.listeners)
    }
}

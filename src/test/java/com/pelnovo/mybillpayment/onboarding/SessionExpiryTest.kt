/*
 * Checks that returning to the sign-in screen after more than the session timeout shows the expiry
 * dialog and restarts sign-in, while a short absence keeps the session. The activity is driven
 * through an ActivityController, and time away is set through Session.instance.lastTimeOnline.
 * newProcess must run before the activity is built, and closeTheApp tears it down after each test.
 */
package com.pelnovo.mybillpayment.onboarding

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.settle
import com.pelnovo.mybillpayment.ui.onboarding.OnBoardingActivity
import com.pelnovo.mybillpayment.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SessionExpiryTest {
    @get:Rule
    val standIn = StandInServer()
    private lateinit var screen: ActivityController<OnBoardingActivity>

    /** As in a new process: no activity counted by the process lifecycle, no time in the background. */
    private fun newProcess() {
        // Sets the owner's private counters and flags back to their starting values by reflection
        // and then re-runs its initializer, so the owner treats the next start as the first one in
        // the process.
        val owner = ProcessLifecycleOwner.get()
        for ((name, value) in listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true))
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        Session.instance.lastTimeOnline = 0
    }

    @After
    fun closeTheApp() {
        screen.pause().stop().destroy()
        settle(1000)
        // Clears the stored time so the next test does not start with this test's time away.
        Session.instance.lastTimeOnline = 0
    }

    @Test
    fun backAfterLongerThanTheTimeoutShowsSessionExpiredAndReturnsToSignIn() {
        newProcess()
        screen = Robolectric.buildActivity(OnBoardingActivity::class.java).setup()
        val onBoarding = screen.get()
        // The activity must be the latest registered session listener before it goes to the
        // background.
        waitUntil("the session timeout") { Session.instance.listeners.lastOrNull() === onBoarding }

        // a short time in the background keeps the session
        screen.pause().stop()
        settle(1000)
        assertNotEquals(0L, Session.instance.lastTimeOnline)
        screen.restart().resume()
        settle(100)
        assertNull(onBoarding.shownDialog())

        // a second longer than the server's timeout (600 s in the seed) ends it
        screen.pause().stop()
        settle(1000)
        assertEquals(600_000L, Session.instance.timeout)
        // Moves the recorded time 601 s earlier, so the time away exceeds the 600 000 ms timeout
        // asserted just above.
        Session.instance.lastTimeOnline -= 601_000
        screen.restart().resume()
        assertEquals(app.getString(R.string.session_has_expired), onBoarding.dialogCaption())
        onBoarding.pressDialogButton()
        assertEquals(OnBoardingActivity::class.java.name, waitForStart().component!!.className)
    }
}

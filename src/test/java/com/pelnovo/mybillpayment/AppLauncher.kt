package com.pelnovo.mybillpayment

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the program: the stand-in server, then the app as Android would under Robolectric
 * (App.onCreate, the launcher activity of the manifest, the main looper running), printing each
 * screen the app shows and its visible texts. Not part of the test suite; the README gives the
 * command that runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule
    val standIn = StandInServer(System.getenv("STUB_PORT")?.toInt() ?: 8765)

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        var screen: Activity = Robolectric.buildActivity(launcher, launch).setup().get()
        show(screen)
        repeat(30) {
            settle(100)
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                screen = Robolectric.buildActivity(type, next).setup().get()
                show(screen)
            }
        }
        println("\n== showing ${screen.javaClass.simpleName}; stand-in server at ${standIn.server.baseUrl()}")
    }

    private fun show(screen: Activity) {
        settle()
        println("\n== ${screen.javaClass.simpleName}")
        onScreen(screen.window.decorView).forEach { println("   $it") }
    }

    /** The texts a person sees: visible text views inside the screen (not a pager's other pages). */
    private fun onScreen(view: View): List<String> = when {
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { onScreen(view.getChildAt(it)) }
        else -> emptyList()
    }
}

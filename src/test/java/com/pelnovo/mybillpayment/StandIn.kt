package com.pelnovo.mybillpayment

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.model.User
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer
import java.io.File
import java.nio.file.Paths
import java.time.Duration

/**
 * Starts the stand-in server (stubs/server) with its seed data on a free port, points the app at
 * it (the system property mybillpayment.server), and stops it after the test.
 */
class StandInServer(private val port: Int = 0) : ExternalResource() {
    lateinit var server: BackendServer

    override fun before() {
        server = BackendServer.start(port, Paths.get("stubs/server/data.txt"))
        System.setProperty("mybillpayment.server", server.baseUrl())
    }

    override fun after() {
        server.stop()
    }

    /** Restarts the stand-in on its address with the seed data as edit leaves it. */
    fun reseed(edit: (String) -> String) {
        val port = server.port()
        server.stop()
        val data = File.createTempFile("seed", ".txt").apply { deleteOnExit() }
        data.writeText(edit(File("stubs/server/data.txt").readText()))
        server = BackendServer.start(port, data.toPath())
    }
}

/** The seeded user of stubs/server/data.txt. */
const val NUMBER = "6737123456"
const val PIN = "123456"

/** The state a successful login leaves: the user cached in the session. */
fun loggedIn() {
    Session.instance.cachedUser = User(NUMBER, PIN)
}

/**
 * Runs the main looper, letting time pass, until the condition holds: replies of the stand-in
 * server arrive on OkHttp's threads and reach the screens through the main looper.
 */
fun waitUntil(what: String = "condition", seconds: Long = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** HomeActivity as login opens it, once its product tiles have arrived. */
fun openHome(): HomeActivity {
    loggedIn()
    val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    waitUntil("product tiles") { (home.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount ?: 0) > 0 }
    return home
}

/** Lets pending replies and posts run for a while. */
fun settle(millis: Long = 300) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** Creates, starts and resumes the activity the app started last, as Android would. */
fun <T : Activity> nextActivity(type: Class<T>): T {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?: throw AssertionError("no activity was started, expected ${type.simpleName}")
    if (intent.component?.className != type.name) fail("started ${intent.component?.className}, expected ${type.name}")
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The dialog fragment the screen shows on top, if any. */
fun shownDialog(screen: FragmentActivity): DialogFragment? =
    screen.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull { it.dialog?.isShowing == true }

/** The texts of the visible text views (buttons included) under view. */
fun visibleTexts(view: View): List<String> {
    if (!view.isShown) return emptyList()
    return when (view) {
        is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

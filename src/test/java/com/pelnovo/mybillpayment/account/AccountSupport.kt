package com.pelnovo.mybillpayment.account

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.material.navigation.NavigationView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.loggedIn
import com.pelnovo.mybillpayment.settle
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.visibleTexts
import org.robolectric.Robolectric
import stubserver.BackendServer
import java.io.File

/** HomeActivity as a login opens it (the seeded user cached), with its first replies in. */
fun openHome(): HomeActivity {
    loggedIn()
    val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    settle()
    return home
}

/** Taps an item of the home drawer. */
fun HomeActivity.tapDrawer(id: Int) {
    findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)
}

/** The visible texts of the dialog shown under tag, or null when none is shown. */
fun AppCompatActivity.dialogTexts(tag: String): List<String>? =
    (supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.takeIf { it.isShowing }
        ?.let { visibleTexts(it.window!!.decorView) }

fun View.texts() = visibleTexts(this)

/** Restarts the stand-in server on its address with the seed data as edit leaves it. */
fun StandInServer.reseed(edit: (String) -> String) {
    val port = server.port()
    server.stop()
    val data = File.createTempFile("seed", ".txt").apply { deleteOnExit() }
    data.writeText(edit(File("stubs/server/data.txt").readText()))
    server = BackendServer.start(port, data.toPath())
}

package com.pelnovo.mybillpayment.topup

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.repository.ApiCartCallback
import com.pelnovo.mybillpayment.loggedIn
import com.pelnovo.mybillpayment.model.CartItem
import com.pelnovo.mybillpayment.settle
import com.pelnovo.mybillpayment.shownDialog
import com.pelnovo.mybillpayment.ui.topup.TopUpActivity
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.visibleTexts
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Helpers shared by the top-up and standing-order tests.

/** TopUpActivity as the home tile opens it (HomeFragment.showTopUp), with its lists loaded. */
fun openTile(type: TopUpActivity.TopUpType, extras: Intent.() -> Unit = {}): ActivityController<TopUpActivity> {
    loggedIn()
    val intent = Intent(RuntimeEnvironment.getApplication(), TopUpActivity::class.java)
        .putExtra("TOP_UP_TYPE", type).apply(extras)
    val controller = Robolectric.buildActivity(TopUpActivity::class.java, intent).setup()
    val screen = controller.get()
    waitUntil("the product lists") {
        !screen.isLoadingScreenDisplayed() && screen.findViewById<RecyclerView>(R.id.spinnerRecyclerView).adapter != null
    }
    return controller
}

fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

fun rowWith(list: RecyclerView, text: String): View? = rows(list).firstOrNull { text in visibleTexts(it) }

/** Taps the row showing text, scrolling the list down to it as a person would. */
fun tapRow(list: RecyclerView, text: String) {
    waitUntil("the row $text") { rowWith(list, text) != null || list.scrollBy(0, 50).let { false } }
    rowWith(list, text)!!.performClick()
}

/** Taps a drop-down's header, then the row showing text in the list under [within]. */
fun pickRow(screen: Activity, header: Int, text: String, within: View = screen.window.decorView) {
    screen.findViewById<View>(header).performClick()
    tapRow(within.findViewById(R.id.spinnerRecyclerView), text)
}

/** Presses Add to cart; the success dialog closes the screen with RESULT_OK. */
fun addToCart(screen: TopUpActivity) {
    screen.findViewById<View>(R.id.addToCartButton).run {
        assertTrue("add to cart enabled", isEnabled)
        performClick()
    }
    finishesOk(screen)
}

fun finishesOk(screen: AppCompatActivity) {
    waitUntil("the success dialog") { screen.supportFragmentManager.findFragmentByTag("successDialog") != null }
    waitUntil("the screen to close") { screen.isFinishing }
    assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
}

/** The user's cart on the server, as the app reads it: product|number|description|amount. */
fun cart(): List<String> {
    var items: List<CartItem>? = null
    Services.repository.getCartList(object : ApiCartCallback {
        override fun onSuccess(carts: List<CartItem>) { items = carts }
        override fun onFail() {}
    })
    waitUntil("the cart") { items != null }
    return items!!.map { "${it.name}|${it.number}|${it.description}|${it.amount}" }
}

fun dialogTexts(screen: AppCompatActivity): List<String> =
    shownDialog(screen)?.dialog?.window?.decorView?.let { visibleTexts(it) } ?: emptyList()

fun pressDialogButton(screen: AppCompatActivity) {
    shownDialog(screen)!!.dialog!!.findViewById<View>(R.id.dialogBottomButton).performClick()
    settle()
}

/** A tap on the toolbar's menu action. */
fun tapMenu(screen: Activity, id: Int) {
    assertTrue("menu action shown", screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0))
}

/** A finger drawn across the row, left to right. */
fun swipe(list: RecyclerView, row: View) {
    val y = row.top + row.height / 2f
    val start = SystemClock.uptimeMillis()
    fun event(action: Int, x: Float, time: Long) = MotionEvent.obtain(start, start + time, action, x, y, 0)
    list.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10f, 0))
    for (step in 1..10) list.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10f + list.width * 0.08f * step, 20L * step))
    list.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10f + list.width * 0.8f, 220))
    settle(1000)
}

/** Hands the contact picked in the phone's contacts app to the screen that asked for it. */
fun pickContact(screen: Activity, number: String, name: String) {
    val picker = shadowOf(screen).nextStartedActivityForResult
    assertEquals(Intent.ACTION_PICK, picker.intent.action)
    Robolectric.buildContentProvider(PickedContact::class.java).create(ContactsContract.AUTHORITY).get().row = arrayOf(number, name)
    shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
}

/** The contacts provider's answer for the picked phone row. */
class PickedContact : ContentProvider() {
    var row: Array<Any?> = emptyArray()

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(Phone.NUMBER, Phone.DISPLAY_NAME)).apply { addRow(row) }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

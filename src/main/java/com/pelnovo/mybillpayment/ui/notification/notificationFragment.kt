/*
 * Lists the user's notifications and keeps the unread badge on tab 1 current. getNotifications
 * posts MOBILE_GETNOTELIST with the cached user's number and pin, then replaces the adapter and
 * recounts the badge; it runs again after a notification is acknowledged and after a successful
 * delete. Opening a notification sends a read update first, then shows a CustomDialog whose delete
 * icon leads to a second, confirming dialog. The host activity must implement
 * BottomNavigationCallbacks, and a user must be cached in Session.
 */
package com.pelnovo.mybillpayment.ui.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import com.pelnovo.mybillpayment.data.repository.ApiListCallback
import com.pelnovo.mybillpayment.model.BillNotification
import com.pelnovo.mybillpayment.ui.dialogs.CustomDialog
import com.pelnovo.mybillpayment.ui.home.BottomNavigationCallbacks
import com.pelnovo.mybillpayment.ui.home.recycler.NotificationRecycleAdapter
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.showCustomDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen

/**
 * Notifications tab. A tap on a notification opens it and marks it read; its dialog offers to
 * delete it. The badge on tab 1 counts the unread ones.
 */
class notificationFragment : Fragment() {
    /**
     * The adapter is rebuilt on each successful load and holds the list that positions and the
     * badge count refer to.
     */
    var adapter: NotificationRecycleAdapter? = null
    var bottomNavigationCallbacks: BottomNavigationCallbacks? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException when the host activity does not implement
        // BottomNavigationCallbacks.
        bottomNavigationCallbacks = activity as BottomNavigationCallbacks
        requireView().findViewById<RecyclerView>(R.id.notificationsRecycler).layoutManager = LinearLayoutManager(activity)
        getTransactionsWithLoadingScreen()
    }

    /**
     * This public entry point shows the loading screen first; the refreshes from the dialogs and
     * from a delete call getNotifications directly and show no loading screen.
     */
    fun getTransactionsWithLoadingScreen() {
        showLoadingScreen()
        getNotifications()
    }

    private fun getNotifications() {
        val params: HashMap<String, String> = HashMap()
        params["command"] = "MOBILE_GETNOTELIST"
        // The !! throws if no user is cached in Session, so this screen needs a signed-in session.
        params["username"] = Session.instance.cachedUser!!.number
        params["pin"] = Session.instance.cachedUser!!.pin

        Services.repository.getAllNotifications(params, object : ApiListCallback<BillNotification> {
            override fun onSuccess(list: List<BillNotification>) {
                hideLoadingScreen()
                // Each row tap reaches showNotificationDialog through the adapter's lambda.
                adapter = NotificationRecycleAdapter(list) { showNotificationDialog(it) }
                requireView().findViewById<RecyclerView>(R.id.notificationsRecycler).adapter = adapter
                updateNotificationCounter()
            }

            // On failure the old adapter and badge stay as they were.
            override fun onFail() {
                hideLoadingScreen()
            }
        })
    }

    internal fun showNotificationDialog(notification: BillNotification) {
        val dialog: CustomDialog = CustomDialog()
        val bundle = Bundle()
        bundle.putString("title", getString(R.string.notification))
        bundle.putInt("negativeIcon", R.drawable.delete_icon_dark)
        bundle.putString("caption", notification.content)
        // The time comes before the date, joined by three spaces; both are empty by default, so
        // the line holds only spaces unless they were set.
        bundle.putString("timeDate", notification.time + "   " + notification.date)
        bundle.putString("buttonCaption", getString(R.string.Ok))
        // The read update is sent when the dialog opens, before the user taps anything, and no
        // result is waited for here.
        Services.repository.updateNotificationReadStatus(notification)
        dialog.callback = object : CustomDialog.Callback {
            override fun onPositive() {
                dialog.dismiss()
                // Fetched again so that the row and the badge show it as read.
                getNotifications()
            }

            override fun onNegative() {
                dialog.dismiss()
                // The first dialog closes before the delete confirmation opens, so only one dialog
                // shows at a time.
                showDeleteNotificationDialog(notification)
            }
        }
        dialog.arguments = bundle
        // Without an attached activity, no dialog is shown.
        if (activity != null) {
            activity!!.supportFragmentManager?.let { dialog.show(it, "NotificationDialog") }
        }
    }

    private fun showDeleteNotificationDialog(notification: BillNotification) {
        val dialog: CustomDialog = CustomDialog()
        val bundle = Bundle()
        bundle.putString("title", getString(R.string.delete_notification))
        bundle.putInt("negativeIcon", R.drawable.exit_icon)
        bundle.putString("caption", getString(R.string.sure_to_delete))
        bundle.putString("buttonCaption", getString(R.string.delete))
        dialog.callback = object : CustomDialog.Callback {
            override fun onPositive() {
                dialog.dismiss()
                // The notification is looked up again by its index because the list may have been
                // reloaded since the first dialog opened.
                val position: Int? = getNotificationPosition(notification)
                onDeleteNotification(position!!)
            }

            override fun onNegative() {
                dialog.dismiss()
            }
        }
        dialog.arguments = bundle
        if (activity != null) {
            activity!!.supportFragmentManager?.let { dialog.show(it, "NotificationDialog") }
        }
    }

    private fun onDeleteNotification(position: Int) {
        // position indexes the current adapter's list, which getNotificationPosition has just
        // searched.
        val notification: BillNotification = adapter!!.notifications.get(position)
        Services.repository.deleteNotification(notification,
            object : ApiCallbacks {
                override fun onSuccess(responseString: String) {
                    // On success the whole list is fetched again, which builds a new adapter and
                    // recounts the badge instead of removing the item locally.
                    getNotifications()
                }

                // A failed delete leaves the list unchanged and shows the server's message.
                override fun onFail(responseString: String) {
                    showCustomDialog(caption = responseString)
                }
            })
    }

    private fun removeNotificationItem(position: Int) {
        // The item must be removed before notifyItemRemoved so the adapter's size already reflects
        // it. The range change then rebinds the shifted items from position onward.
        adapter?.notifications?.removeAt(position)
        adapter?.notifyItemRemoved(position)
        adapter?.notifyItemRangeChanged(
            position,
            requireView().findViewById<RecyclerView>(R.id.notificationsRecycler).adapter!!.itemCount
        )
        updateNotificationCounter()
    }

    /**
     * Matches on the index field, not object identity, and returns the first hit. -1 means no
     * element matched; null means no notifications have been loaded.
     */
    private fun getNotificationPosition(notification: BillNotification): Int? {
        if (adapter?.notifications != null) {
            var index = 0
            // Scans in order, counting the position by hand; example: with indexes 4, 7 and 9
            // loaded, a search for 7 returns 1.
            for (element in adapter?.notifications!!) {
                if (notification.index == element.index) {
                    return index
                }
                index++
            }
            return -1
        }
        return null
    }

    /**
     * Example: four notifications with one read hide the placeholder and set badge "3" on tab 1,
     * while zero unread removes the badge.
     */
    private fun updateNotificationCounter() {
        requireView().findViewById<TextView>(R.id.notificationsPlaceholderText).visibility =
            if (adapter!!.notifications.isEmpty()) View.VISIBLE else View.GONE
        val unreadCount = adapter!!.notifications.count { !it.isRead }
        if (unreadCount > 0) bottomNavigationCallbacks?.setNotificationBadge(unreadCount.toString(), 1)
        else bottomNavigationCallbacks?.removeNotificationBadge(1)
    }
}

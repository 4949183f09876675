/*
 * Shows bill notifications in a RecyclerView, with unread ones in bold, and sends taps to both the
 * itemClick lambda given at construction and an optional callback. Each ViewHolder gets that
 * lambda when it is created. bindNotification sets the texts, attaches a click listener wrapped in
 * SafeClickListener, then styles the row by isRead. A tap restyles the row as read but leaves
 * isRead unchanged, so a later rebind styles it from that flag again.
 */
package com.pelnovo.mybillpayment.ui.home.recycler

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.model.BillNotification
import com.pelnovo.mybillpayment.ui.cards.SafeClickListener

class NotificationRecycleAdapter(notifications: List<BillNotification>, val itemClick: (notification: BillNotification) -> Unit) : RecyclerView.Adapter<NotificationRecycleAdapter.ViewHolder>() {

    var notifications: MutableList<BillNotification> = arrayListOf()
    var callback: Callback? = null

    init {
        // Works on a copy of the given list.
        this.notifications = ArrayList(notifications)
    }

    /**
     * Wraps the handler in SafeClickListener, so each click goes through that listener before
     * onSafeClick runs.
     */
    fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
        setOnClickListener(SafeClickListener {
            onSafeClick(it)
        })
    }

    inner class ViewHolder(view: View, val itemClick: (notification: BillNotification) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindNotification(notification: BillNotification) {
            itemView.findViewById<TextView>(R.id.notificationContent).text = notification.content
            itemView.findViewById<TextView>(R.id.notificationDate).text = notification.date

            // Setting the listener again on each bind replaces the one left from the item this
            // recycled holder showed before.
            itemView.setSafeOnClickListener {
                itemClick(notification)
                callback?.onItemClicked(notification)
                itemView.findViewById<TextView>(R.id.notificationContent).setTypeface(null, Typeface.NORMAL)
                itemView.findViewById<TextView>(R.id.notificationDate).setTypeface(null, Typeface.NORMAL)
                itemView.findViewById<TextView>(R.id.notificationDate).setTextColor(ContextCompat.getColor(itemView.context, R.color.colorGrayText727272))
            }

            if (!notification.isRead) {
                // Adds bold to the current typeface; the read branch resets with null so a
                // recycled holder doesn't keep an earlier bold.
                itemView.findViewById<TextView>(R.id.notificationContent).setTypeface(itemView.findViewById<TextView>(R.id.notificationContent).typeface, Typeface.BOLD)
                itemView.findViewById<TextView>(R.id.notificationDate).setTypeface(itemView.findViewById<TextView>(R.id.notificationDate).typeface, Typeface.BOLD)
                itemView.findViewById<TextView>(R.id.notificationDate).setTextColor(ContextCompat.getColor(itemView.context, R.color.colorLink))
            } else {
                itemView.findViewById<TextView>(R.id.notificationContent).setTypeface(null, Typeface.NORMAL)
                itemView.findViewById<TextView>(R.id.notificationDate).setTypeface(null, Typeface.NORMAL)
                itemView.findViewById<TextView>(R.id.notificationDate).setTextColor(ContextCompat.getColor(itemView.context, R.color.colorGrayText727272))
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification_list, parent, false)
        return ViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindNotification(notifications[position])
    }

     override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
         // An empty payload list, as from a plain change notice, or any other payload rebinds
         // fully; only "Selection-Changed" leaves the row as it is.
         if (!payloads.contains("Selection-Changed")) {
             holder.bindNotification(notifications[position])
         }
     }


    override fun getItemCount(): Int {
        return notifications.size
    }

    interface Callback {
        fun onItemClicked(notification: BillNotification)
    }
}

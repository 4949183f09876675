/*
 * Declares how to set a badge with count text, or remove it, by item position.
 */
package com.pelnovo.mybillpayment.ui.home

interface BottomNavigationCallbacks {
    fun setNotificationBadge(notificationCount: String?, position: Int)
    fun removeNotificationBadge(position: Int)
}

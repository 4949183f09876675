/*
 * Stand-in for the AHBottomNavigation library's menu adapter (see AHBottomNavigation.kt): it puts
 * one tab per item of a menu resource into the navigation.
 */
package com.aurelhubert.ahbottomnavigation

import android.app.Activity
import android.widget.PopupMenu

class AHBottomNavigationAdapter(private val activity: Activity, private val menuRes: Int) {

    fun setupWithBottomNavigation(navigation: AHBottomNavigation) {
        val menu = PopupMenu(activity, null).menu
        activity.menuInflater.inflate(menuRes, menu)
        for (i in 0 until menu.size()) {
            navigation.addItem(menu.getItem(i).title)
        }
    }
}
